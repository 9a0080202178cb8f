/*
 * Holds a success flag and a Hashtable and, when run, passes both to onReturnKeyExchangeResult
 * only if the static listener is a CallbackHandler; any other listener, or null, fails the
 * instanceof check and nothing happens.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class InternalDataResultTask implements Runnable
{
    private final Hashtable data;
    private final boolean success;

    InternalDataResultTask(final BBDeviceController object, final boolean b, final Hashtable data) {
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
            handler.onReturnKeyExchangeResult(success, data);
        }
    }
}
