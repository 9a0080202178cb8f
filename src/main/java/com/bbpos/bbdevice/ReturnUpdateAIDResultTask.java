/*
 * Keeps a Hashtable result and, when run, passes that same table unchanged to
 * onReturnUpdateAIDResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnUpdateAIDResultTask implements Runnable
{
    private final Hashtable result;

    ReturnUpdateAIDResultTask(final BBDeviceController object, final Hashtable result) {
        super();
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnUpdateAIDResult(this.result);
    }
}
