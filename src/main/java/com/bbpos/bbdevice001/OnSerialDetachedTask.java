package com.bbpos.bbdevice001;

/**
 * Posts a serial port close to the listener.
 */
final class OnSerialDetachedTask implements Runnable {

    private DeviceBridge controller;

    OnSerialDetachedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSerialDisconnected();
    }
}
