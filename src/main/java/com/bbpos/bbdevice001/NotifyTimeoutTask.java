package com.bbpos.bbdevice001;

/**
 * Posts a session timeout to the listener.
 */
final class NotifyTimeoutTask implements Runnable {

    private DeviceBridge controller;

    NotifyTimeoutTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSessionTimeout();
    }
}
