/*
 * Pairs a success flag with a Hashtable of result data and, when run, passes both together to the
 * listener's transparent ICC operation result callback.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts a transparent ICC result to the listener.
 */
final class NotifyFlagClearTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isSuccess;
    private final Hashtable viewData;

    NotifyFlagClearTask(DeviceBridge controller, boolean isSuccess, Hashtable viewData) {
        this.controller = controller;
        this.isSuccess = isSuccess;
        this.viewData = viewData;
    }

    @Override
    public final void run() {
        controller.listener.onTxnTransparentIccOperationResult(isSuccess, viewData);
    }
}
