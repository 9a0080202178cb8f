/*
 * Carries a string from the point where the task is built to run(), which hands it to the listener
 * the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a KSN to the listener.
 */
final class NotifyNoticeTask implements Runnable {

    private DeviceBridge controller;
    private final String responseData;

    NotifyNoticeTask(DeviceBridge controller, String responseData) {
        this.controller = controller;
        this.responseData = responseData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnKsn(responseData);
    }
}
