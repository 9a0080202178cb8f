/*
 * Delivers its boolean status, unchanged, to the request result callback of the listener the
 * bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a request result to the listener.
 */
final class NotifyRequestedTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;

    NotifyRequestedTask(DeviceBridge controller, boolean status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        controller.listener.onReturnRequestResult(status);
    }
}
