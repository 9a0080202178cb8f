/*
 * Passes a ReceiptType and a string to the card number result callback of the bridge's listener.
 * The values are fixed at construction, while the listener itself is read only when run()
 * executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;

/**
 * Posts a card number result to the listener.
 */
final class NotifyReceiptMessageTask implements Runnable {

    private DeviceBridge controller;
    private final ReceiptType receiptType;
    private final String receiptData;

    NotifyReceiptMessageTask(DeviceBridge controller, ReceiptType receiptType, String receiptData) {
        this.controller = controller;
        this.receiptType = receiptType;
        this.receiptData = receiptData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnCardNumberResult(receiptType, receiptData);
    }
}
