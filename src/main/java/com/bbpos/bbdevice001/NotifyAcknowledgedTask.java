/*
 * Holds one set result and, when run, passes it to the listener the bridge holds at that moment
 * rather than at construction.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a set result to the listener.
 */
final class NotifyAcknowledgedTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;

    NotifyAcknowledgedTask(DeviceBridge controller, boolean status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        controller.listener.onReturnSetResult(status);
    }
}
