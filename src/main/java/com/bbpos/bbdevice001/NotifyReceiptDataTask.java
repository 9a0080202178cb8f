/*
 * Passes a ReceiptType and a Hashtable, in that order, to the listener's card check result
 * callback. Both are fixed at construction; the table is shared by reference, so edits made before
 * run() executes reach the listener.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;

/**
 * Posts a card check result to the listener.
 */
final class NotifyReceiptDataTask implements Runnable {

    private DeviceBridge controller;
    private final ReceiptType receiptType;
    private final Hashtable receiptData;

    NotifyReceiptDataTask(DeviceBridge controller, ReceiptType receiptType, Hashtable receiptData) {
        this.controller = controller;
        this.receiptType = receiptType;
        this.receiptData = receiptData;
    }

    @Override
    public final void run() {
        controller.listener.onReturnCheckCardResult(receiptType, receiptData);
    }
}
