package com.bbpos.bbdevice001;

/**
 * Posts the end of a Bluetooth LE connection to the listener.
 */
final class OnBluetoothLeDisconnectedTask implements Runnable {

    private DeviceBridge controller;

    OnBluetoothLeDisconnectedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothDisconnected();
    }
}
