/*
 * Passes its string unchanged to the transparent MSR operation result callback of the listener
 * that the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a transparent MSR result to the listener.
 */
final class NotifyWarningTask implements Runnable {

    private DeviceBridge controller;
    private final String responseData;

    NotifyWarningTask(DeviceBridge controller, String responseData) {
        this.controller = controller;
        this.responseData = responseData;
    }

    @Override
    public final void run() {
        controller.listener.onTxnTransparentMsrOperationResult(responseData);
    }
}
