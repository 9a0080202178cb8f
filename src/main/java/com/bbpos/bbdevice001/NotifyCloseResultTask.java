/*
 * Keeps one success flag from construction and reports it through the listener's disable result
 * callback when the task is run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a disable result to the listener.
 */
final class NotifyCloseResultTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;

    NotifyCloseResultTask(DeviceBridge controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public final void run() {
        controller.listener.onReturnDisableResult(success);
    }
}
