package com.bbpos.bbdevice001;

/**
 * Posts an opened USB link; a failed open is not posted to the listener.
 */
final class NotifyOpenResultTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;

    NotifyOpenResultTask(DeviceBridge controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public final void run() {
        if (success) {
            controller.listener.onUsbConnected();
        }
    }
}
