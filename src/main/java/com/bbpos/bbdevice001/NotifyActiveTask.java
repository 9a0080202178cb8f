/*
 * Carries a USB state flag captured at construction and hands it unchanged to the bridge's
 * listener whenever the task is run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a USB state to the listener.
 */
final class NotifyActiveTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;

    NotifyActiveTask(DeviceBridge controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public final void run() {
        controller.listener.onUsbStateChanged(success);
    }
}
