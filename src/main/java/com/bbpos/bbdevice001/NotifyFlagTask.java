/*
 * Keeps one flag from construction and reports it through the listener's cancel result callback
 * whenever the task is run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a cancel result to the listener.
 */
final class NotifyFlagTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isError;

    NotifyFlagTask(DeviceBridge controller, boolean isError) {
        this.controller = controller;
        this.isError = isError;
    }

    @Override
    public final void run() {
        controller.listener.onReturnCancelResult(isError);
    }
}
