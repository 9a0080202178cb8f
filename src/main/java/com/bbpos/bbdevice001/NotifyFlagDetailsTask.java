/*
 * Pairs a status flag with a Hashtable of decoded data and, when run, hands both to the listener's
 * decrypt result callback unchanged.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts a decrypt result to the listener.
 */
final class NotifyFlagDetailsTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;
    private final Hashtable decodeData;

    NotifyFlagDetailsTask(DeviceBridge controller, boolean status, Hashtable decodeData) {
        this.controller = controller;
        this.status = status;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnDecryptResult(status, decodeData);
    }
}
