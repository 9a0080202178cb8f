/*
 * Pairs a flag with a Hashtable of decoded data and, when run, passes both in that order to the
 * listener's NFC data result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an NFC data result to the listener.
 */
final class NotifyFlagPayloadTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isBlePayload;
    private final Hashtable decodeData;

    NotifyFlagPayloadTask(DeviceBridge controller, boolean isBlePayload, Hashtable decodeData) {
        this.controller = controller;
        this.isBlePayload = isBlePayload;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnNfcDataResult(isBlePayload, decodeData);
    }
}
