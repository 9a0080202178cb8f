/*
 * Holds a success flag and a Hashtable result of injecting a session key and, when run, forwards
 * both, flag first, to onReturnInjectSessionKeyResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class ReturnInjectSessionKeyResultTask implements Runnable
{
    private final Hashtable result;
    private final boolean success;

    ReturnInjectSessionKeyResultTask(final BBDeviceController object, final boolean b, final Hashtable result) {
        super();
        this.success = b;
        this.result = result;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnInjectSessionKeyResult(this.success, this.result);
    }
}
