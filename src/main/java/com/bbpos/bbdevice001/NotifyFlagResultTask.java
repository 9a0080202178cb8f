/*
 * Pairs a status flag with a Hashtable of decoded data and, when run, hands both to the listener's
 * encrypt track result callback unchanged.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts an encrypted track result to the listener.
 */
final class NotifyFlagResultTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;
    private final Hashtable decodeData;

    NotifyFlagResultTask(DeviceBridge controller, boolean status, Hashtable decodeData) {
        this.controller = controller;
        this.status = status;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnEncryptTrackResult(status, decodeData);
    }
}
