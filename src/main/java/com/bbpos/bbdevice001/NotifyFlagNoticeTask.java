/*
 * Pairs a flag with a text string and, when run, passes both in that order to the listener's card
 * detected callback.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a card detection to the listener.
 */
final class NotifyFlagNoticeTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasResultData;
    private final String text;

    NotifyFlagNoticeTask(DeviceBridge controller, boolean hasResultData, String text) {
        this.controller = controller;
        this.hasResultData = hasResultData;
        this.text = text;
    }

    @Override
    public final void run() {
        controller.listener.onCardDetected(hasResultData, text);
    }
}
