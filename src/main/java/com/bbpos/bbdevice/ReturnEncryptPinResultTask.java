/*
 * Holds a success flag and a Hashtable result of a PIN encryption request and, when run, forwards
 * both, flag first, to onReturnEncryptPinResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnEncryptPinResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnEncryptPinResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEncryptPinResult(this.success, this.result);
    }
}
