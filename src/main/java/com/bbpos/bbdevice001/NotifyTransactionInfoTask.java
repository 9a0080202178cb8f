/*
 * Delivers one InterfaceStatus value, fixed when the task is built, to the interface status
 * changed callback of whatever listener the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.InterfaceStatus;

/**
 * Posts a new interface status to the listener.
 */
final class NotifyTransactionInfoTask implements Runnable {

    private DeviceBridge controller;
    private final InterfaceStatus transactionInfo;

    NotifyTransactionInfoTask(DeviceBridge controller, InterfaceStatus transactionInfo) {
        this.controller = controller;
        this.transactionInfo = transactionInfo;
    }

    @Override
    public final void run() {
        controller.listener.onInterfaceStatusChanged(transactionInfo);
    }
}
