package com.bbpos.bbdevice001;

/**
 * Posts a reader reset to the listener.
 */
final class NotifyResetTask implements Runnable {

    private DeviceBridge controller;

    NotifyResetTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onDeviceReset();
    }
}
