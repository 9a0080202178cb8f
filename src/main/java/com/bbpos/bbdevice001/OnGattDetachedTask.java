package com.bbpos.bbdevice001;

/**
 * Posts a GATT link lost before its session to the listener.
 */
final class OnGattDetachedTask implements Runnable {

    private DeviceBridge controller;

    OnGattDetachedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onBluetoothConnectionFailed();
    }
}
