/*
 * Passes its boolean result unchanged to the reset result callback of the listener the bridge
 * holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a reset result to the listener.
 */
final class NotifyResultTask implements Runnable {

    private DeviceBridge controller;
    private final boolean result;

    NotifyResultTask(DeviceBridge controller, boolean result) {
        this.controller = controller;
        this.result = result;
    }

    @Override
    public final void run() {
        controller.listener.onReturnResetResult(result);
    }
}
