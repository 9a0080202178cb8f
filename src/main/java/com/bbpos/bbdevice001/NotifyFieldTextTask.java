/*
 * Holds a PIN string from construction and, when run, hands it unchanged to the listener the
 * bridge holds at that moment.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a received PIN to the listener.
 */
final class NotifyFieldTextTask implements Runnable {

    private DeviceBridge controller;
    private final String message;

    NotifyFieldTextTask(DeviceBridge controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        controller.listener.onPinReceived(message);
    }
}
