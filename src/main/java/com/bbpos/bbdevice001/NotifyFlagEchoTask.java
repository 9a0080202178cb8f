/*
 * Pairs a flag with a result string and, when run, passes both in that order to the listener's
 * inject key result callback.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a key injection result to the listener.
 */
final class NotifyFlagEchoTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasResultData;
    private final String data;

    NotifyFlagEchoTask(DeviceBridge controller, boolean hasResultData, String data) {
        this.controller = controller;
        this.hasResultData = hasResultData;
        this.data = data;
    }

    @Override
    public final void run() {
        controller.listener.onReturnInjectKeyResult(hasResultData, data);
    }
}
