package com.bbpos.bbdevice001;

/**
 * Posts a request to clear the display to the listener.
 */
final class NotifyClearedTask implements Runnable {

    private DeviceBridge controller;

    NotifyClearedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onRequestClearDisplay();
    }
}
