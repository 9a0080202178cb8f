package com.bbpos.bbdevice001;

/**
 * Posts the end of a classic Bluetooth connection to the listener.
 */
final class OnBluetoothDisconnectedTask implements Runnable {

    private DeviceBridge controller;

    OnBluetoothDisconnectedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothDisconnected();
    }
}
