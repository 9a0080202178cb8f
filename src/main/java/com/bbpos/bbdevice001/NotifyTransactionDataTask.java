/*
 * Hands its TransactionData record, by reference and not copied, to the transaction data callback
 * of the listener the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a transaction record to the listener.
 */
final class NotifyTransactionDataTask implements Runnable {

    private DeviceBridge controller;
    private final TransactionData transactionData;

    NotifyTransactionDataTask(DeviceBridge controller, TransactionData transactionData) {
        this.controller = controller;
        this.transactionData = transactionData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTransactionData(transactionData);
    }
}
