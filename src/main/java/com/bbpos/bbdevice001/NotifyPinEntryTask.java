/*
 * Passes a PIN entry result and a Hashtable to the listener's PIN result callback. The table is
 * held by reference, so entries changed before run() executes are what the listener sees.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;

/**
 * Posts a PIN entry result to the listener.
 */
final class NotifyPinEntryTask implements Runnable {

    private DeviceBridge controller;
    private final PinEntryResult entryResult;
    private final Hashtable hashtable;

    NotifyPinEntryTask(DeviceBridge controller, PinEntryResult entryResult, Hashtable hashtable) {
        this.controller = controller;
        this.entryResult = entryResult;
        this.hashtable = hashtable;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPinEntryResult(entryResult, hashtable);
    }
}
