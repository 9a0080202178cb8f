/*
 * Pairs an input flag with a Hashtable of decoded data and, when run, passes both in that order to
 * the listener's PIN entry data result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts a PIN entry data result to the listener.
 */
final class NotifyFlagSetupTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasInputData;
    private final Hashtable decodeData;

    NotifyFlagSetupTask(DeviceBridge controller, boolean hasInputData, Hashtable decodeData) {
        this.controller = controller;
        this.hasInputData = hasInputData;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPinEntryDataResult(hasInputData, decodeData);
    }
}
