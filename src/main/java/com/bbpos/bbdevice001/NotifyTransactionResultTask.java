/*
 * Delivers one TransactionResult value, fixed when the task is built, to the transaction result
 * callback of whatever listener the bridge holds at the moment run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;

/**
 * Posts a transaction result to the listener.
 */
final class NotifyTransactionResultTask implements Runnable {

    private DeviceBridge controller;
    private final TransactionResult transactionResult;

    NotifyTransactionResultTask(DeviceBridge controller, TransactionResult transactionResult) {
        this.controller = controller;
        this.transactionResult = transactionResult;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTransactionResult(transactionResult);
    }
}
