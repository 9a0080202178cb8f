/*
 * Runnable that only raises NotifyOnBTv2Disconnected on its manager, for posting to another
 * thread.
 */
package com.bbpos.bbdevice;

final class DisconnectNotifier implements Runnable {
    private BluetoothManager bluetoothManager;

    DisconnectNotifier(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    @Override
    public final void run() {
        this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
    }
}
