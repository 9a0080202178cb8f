package com.bbpos.bbdevice001;

/**
 * Posts an opened serial session to the listener.
 */
final class NotifyOpenedTask implements Runnable {

    private DeviceBridge controller;

    NotifyOpenedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSerialConnected();
    }
}
