/*
 * Pairs a flag with a Hashtable of result data and, when run, passes both in that order to the
 * listener's express data result callback, unchanged.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an express data result to the listener.
 */
final class NotifyFlagOutcomeTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasResultData;
    private final Hashtable resultData;

    NotifyFlagOutcomeTask(DeviceBridge controller, boolean hasResultData, Hashtable resultData) {
        this.controller = controller;
        this.hasResultData = hasResultData;
        this.resultData = resultData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnExpressDataResult(hasResultData, resultData);
    }
}
