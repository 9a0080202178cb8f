/*
 * Pairs a success flag with a text string and, when run, passes both to the listener's display
 * result callback in that order.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a display result to the listener.
 */
final class NotifyFlagTextTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;
    private final String text;

    NotifyFlagTextTask(DeviceBridge controller, boolean success, String text) {
        this.controller = controller;
        this.success = success;
        this.text = text;
    }

    @Override
    public final void run() {
        controller.listener.onReturnDisplayResult(success, text);
    }
}
