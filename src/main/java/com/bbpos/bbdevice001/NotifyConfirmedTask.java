/*
 * Keeps an amount confirmation flag from construction and reports it through the listener's amount
 * confirm result callback when run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts an amount confirmation to the listener.
 */
final class NotifyConfirmedTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;

    NotifyConfirmedTask(DeviceBridge controller, boolean status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        controller.listener.onReturnAmountConfirmResult(status);
    }
}
