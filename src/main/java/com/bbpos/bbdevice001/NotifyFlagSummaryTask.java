/*
 * Pairs a flag with a Hashtable of decoded data and, when run, passes both in that order to the
 * listener's express result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an express result to the listener.
 */
final class NotifyFlagSummaryTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasEnvoyData;
    private final Hashtable decodeData;

    NotifyFlagSummaryTask(DeviceBridge controller, boolean hasEnvoyData, Hashtable decodeData) {
        this.controller = controller;
        this.hasEnvoyData = hasEnvoyData;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnExpressResult(hasEnvoyData, decodeData);
    }
}
