/*
 * Keeps a Hashtable result and, when run, passes that same table unchanged to
 * onReturnReadAIDResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnReadAIDResultTask implements Runnable
{
    private final Hashtable result;

    ReturnReadAIDResultTask(final BBDeviceController object, final Hashtable result) {
        super();
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnReadAIDResult(this.result);
    }
}
