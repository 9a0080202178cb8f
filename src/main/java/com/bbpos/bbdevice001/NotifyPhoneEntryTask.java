/*
 * Passes a phone entry result and its string, unchanged, to the phone number callback of the
 * bridge's listener, which is looked up when run() executes rather than at construction.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;

/**
 * Posts a phone number result to the listener.
 */
final class NotifyPhoneEntryTask implements Runnable {

    private DeviceBridge controller;
    private final PhoneEntryResult entryResult;
    private final String data;

    NotifyPhoneEntryTask(DeviceBridge controller, PhoneEntryResult entryResult, String data) {
        this.controller = controller;
        this.entryResult = entryResult;
        this.data = data;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPhoneNumber(entryResult, data);
    }
}
