/*
 * Holds a success flag and a Hashtable result from an APDU exchange and, when run, forwards both
 * unchanged to onReturnApduResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnApduResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnApduResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnApduResult(this.success, this.result);
    }
}
