/*
 * Stores a balance as a double at construction and delivers that same value to the listener's
 * balance callback once run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a balance to the listener.
 */
final class NotifyAmountTask implements Runnable {

    private DeviceBridge controller;
    private final double amountValue;

    NotifyAmountTask(DeviceBridge controller, double amountValue) {
        this.controller = controller;
        this.amountValue = amountValue;
    }

    @Override
    public final void run() {
        controller.listener.onReturnBalance(amountValue);
    }
}
