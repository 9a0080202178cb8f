/*
 * Keeps a success flag and a Hashtable; run casts the controller's static listener to
 * CallbackHandler and calls onReturnInjectMasterKeyResult with both, after an instanceof check
 * that skips the call for null or any other listener type.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class InternalTableResultTask implements Runnable
{
    private final Hashtable data;
    private final boolean success;

    InternalTableResultTask(final BBDeviceController object, final boolean b, final Hashtable data) {
        super();
        this.success = b;
        this.data = data;
    }

    @Override
    public final void run() {
        if (BBDeviceController.listener instanceof CallbackHandler) {
            CallbackHandler handler = (CallbackHandler)BBDeviceController.listener;
            boolean success = this.success;
            Hashtable data = this.data;
            handler.onReturnInjectMasterKeyResult(success, data);
        }
    }
}
