/*
 * Pairs a flag with a Hashtable of decoded data and, when run, passes both in that order to the
 * listener's encrypt PIN result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an encrypted PIN result to the listener.
 */
final class NotifyFlagSnapshotTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isEnvoyPin;
    private final Hashtable decodeData;

    NotifyFlagSnapshotTask(DeviceBridge controller, boolean isEnvoyPin, Hashtable decodeData) {
        this.controller = controller;
        this.isEnvoyPin = isEnvoyPin;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEncryptPinResult(isEnvoyPin, decodeData);
    }
}
