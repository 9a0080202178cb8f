/*
 * Pairs a flag with a Hashtable of result data and, when run, passes both in that order to the
 * listener's ICC power-on result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an ICC power-on result to the listener.
 */
final class NotifyFlagStatusTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasResultData;
    private final Hashtable resultData;

    NotifyFlagStatusTask(DeviceBridge controller, boolean hasResultData, Hashtable resultData) {
        this.controller = controller;
        this.hasResultData = hasResultData;
        this.resultData = resultData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPowerOnIccResult(hasResultData, resultData);
    }
}
