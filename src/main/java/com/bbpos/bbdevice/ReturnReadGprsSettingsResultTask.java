/*
 * Holds a success flag and a Hashtable of read settings and, when run, forwards both, flag first,
 * to onReturnReadGprsSettingsResult on the listener held in the controller's static field.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnReadGprsSettingsResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnReadGprsSettingsResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnReadGprsSettingsResult(this.success, this.result);
    }
}
