package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;

/**
 * Posts a Bluetooth LE connection (the listener takes the device from the link) to the listener.
 */
final class OnBluetoothLeConnectedTask implements Runnable {

    private DeviceBridge controller;

    OnBluetoothLeConnectedTask(DeviceBridge controller, BluetoothDevice device) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothConnected();
    }
}
