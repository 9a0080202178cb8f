package com.bbpos.bbdevice001;

/**
 * Posts a request for final confirmation to the listener.
 */
final class NotifyReturnedTask implements Runnable {

    private DeviceBridge controller;

    NotifyReturnedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onRequestFinalConfirm();
    }
}
