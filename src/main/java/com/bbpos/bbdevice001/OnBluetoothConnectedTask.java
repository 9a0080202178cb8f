package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;

/**
 * Posts a classic Bluetooth connection (the listener takes the device from the link) to the listener.
 */
final class OnBluetoothConnectedTask implements Runnable {

    private DeviceBridge controller;

    OnBluetoothConnectedTask(DeviceBridge controller, BluetoothDevice device) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothConnected();
    }
}
