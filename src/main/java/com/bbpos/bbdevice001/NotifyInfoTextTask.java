/*
 * Holds a terminal time string and, when run, passes it unchanged to the listener's terminal time
 * callback.
 */
package com.bbpos.bbdevice001;

/**
 * Posts the terminal time to the listener.
 */
final class NotifyInfoTextTask implements Runnable {

    private DeviceBridge controller;
    private final String text;

    NotifyInfoTextTask(DeviceBridge controller, String text) {
        this.controller = controller;
        this.text = text;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTerminalTime(text);
    }
}
