/*
 * Runnable that delivers a PIN entry result and its data table to
 * BBDeviceController.listener.onReturnPinEntryResult; the controller argument is not stored.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class PinEntryNotifier
implements Runnable {
    private final BBDeviceController.PinEntryResult pinResult;
    private final Hashtable pinData;

    PinEntryNotifier(BBDeviceController controller, BBDeviceController.PinEntryResult result, Hashtable hashtable) {
        this.pinResult = result;
        this.pinData = hashtable;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnPinEntryResult(this.pinResult, this.pinData);
    }
}
