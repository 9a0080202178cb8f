/*
 * Keeps one success flag from construction and reports it through the listener's enable result
 * callback when the task is run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts an enable result to the listener.
 */
final class NotifyEnabledTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;

    NotifyEnabledTask(DeviceBridge controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEnableResult(success);
    }
}
