/*
 * Holds a success flag and a Hashtable result of a data encryption request and, when run, forwards
 * both, flag first, to onReturnEncryptDataResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnEncryptDataResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnEncryptDataResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEncryptDataResult(this.success, this.result);
    }
}
