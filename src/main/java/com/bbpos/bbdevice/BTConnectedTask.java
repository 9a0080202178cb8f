/*
 * Holds the connected BluetoothDevice and, when run, passes that same object to onBTConnected on
 * the listener stored in the controller's static field.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

final class BTConnectedTask implements Runnable
{
    private final BluetoothDevice bluetoothDevice;

    BTConnectedTask(final BBDeviceController object, final BluetoothDevice bluetoothDevice) {
        super();
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBTConnected(this.bluetoothDevice);
    }
}
