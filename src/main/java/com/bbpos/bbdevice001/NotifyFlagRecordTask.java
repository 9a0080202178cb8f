/*
 * Pairs a flag with a Hashtable of decoded data and, when run, passes both to the listener's NFC
 * exchange result callback in that order.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an NFC exchange result to the listener.
 */
final class NotifyFlagRecordTask implements Runnable {

    private DeviceBridge controller;
    private final boolean hasEnvoyData;
    private final Hashtable decodeData;

    NotifyFlagRecordTask(DeviceBridge controller, boolean hasEnvoyData, Hashtable decodeData) {
        this.controller = controller;
        this.hasEnvoyData = hasEnvoyData;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnNfcExchangeResult(hasEnvoyData, decodeData);
    }
}
