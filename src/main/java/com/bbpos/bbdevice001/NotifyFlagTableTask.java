/*
 * Pairs a flag with a Hashtable of decoded data and, when run, passes both in that order to the
 * listener's APDU result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an APDU result to the listener.
 */
final class NotifyFlagTableTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasEnvoyData;
    private final Hashtable decodeData;

    NotifyFlagTableTask(DeviceBridge controller, boolean hasEnvoyData, Hashtable decodeData) {
        this.controller = controller;
        this.hasEnvoyData = hasEnvoyData;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnApduResult(hasEnvoyData, decodeData);
    }
}
