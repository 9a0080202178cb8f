/*
 * Hands a string array to the bridge listener's AID update callback; the task keeps the array
 * reference itself, so later changes to its elements reach the listener.
 */
package com.bbpos.bbdevice001;

/**
 * Posts the AIDs updated to the listener.
 */
final class NotifyOptionsTask implements Runnable {

    private DeviceBridge controller;
    private final String[] pinEntryTimeout;

    NotifyOptionsTask(DeviceBridge controller, String[] pinEntryTimeout) {
        this.controller = controller;
        this.pinEntryTimeout = pinEntryTimeout;
    }

    @Override
    public final void run() {
        controller.listener.onReturnUpdateAidResult(pinEntryTimeout);
    }
}
