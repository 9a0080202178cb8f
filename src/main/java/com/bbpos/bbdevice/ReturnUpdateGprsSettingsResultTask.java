/*
 * Holds a success flag and a Hashtable result of a settings update and, when run, forwards both,
 * flag first, to onReturnUpdateGprsSettingsResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnUpdateGprsSettingsResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnUpdateGprsSettingsResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnUpdateGprsSettingsResult(this.success, this.result);
    }
}
