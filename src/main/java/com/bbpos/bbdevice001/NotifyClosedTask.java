package com.bbpos.bbdevice001;

/**
 * Posts a closed session to the listener.
 */
final class NotifyClosedTask implements Runnable {

    private DeviceBridge controller;

    NotifyClosedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSessionClosed();
    }
}
