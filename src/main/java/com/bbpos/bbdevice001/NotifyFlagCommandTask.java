/*
 * Pairs a success flag with a Hashtable of result data and, when run, passes both to the
 * listener's command APDU result callback in that order.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

/**
 * Posts a command APDU result to the listener.
 */
final class NotifyFlagCommandTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isSuccess;
    private final Hashtable viewData;

    NotifyFlagCommandTask(DeviceBridge controller, boolean isSuccess, Hashtable viewData) {
        this.controller = controller;
        this.isSuccess = isSuccess;
        this.viewData = viewData;
    }

    @Override
    public final void run() {
        controller.listener.onTxnCmdApduResult(isSuccess, viewData);
    }
}
