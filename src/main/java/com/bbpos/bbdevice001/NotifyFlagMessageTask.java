/*
 * Pairs a success flag with a message string and, when run, passes both to the listener's setting
 * result callback as given.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a setting result to the listener.
 */
final class NotifyFlagMessageTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;
    private final String message;

    NotifyFlagMessageTask(DeviceBridge controller, boolean success, String message) {
        this.controller = controller;
        this.success = success;
        this.message = message;
    }

    @Override
    public final void run() {
        controller.listener.onReturnSettingResult(success, message);
    }
}
