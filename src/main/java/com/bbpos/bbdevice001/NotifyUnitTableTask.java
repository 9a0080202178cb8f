/*
 * Passes a CardStatusInput value and a Hashtable, in that order, to the result data callback of
 * the bridge's listener. The table is held by reference, and the listener is read only when run()
 * executes.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;

/**
 * Posts a card detect result to the listener.
 */
final class NotifyUnitTableTask implements Runnable {

    private DeviceBridge controller;
    private final CardStatusInput cfg;
    private final Hashtable decodeData;

    NotifyUnitTableTask(DeviceBridge controller, CardStatusInput cfg, Hashtable decodeData) {
        this.controller = controller;
        this.cfg = cfg;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnResultData(cfg, decodeData);
    }
}
