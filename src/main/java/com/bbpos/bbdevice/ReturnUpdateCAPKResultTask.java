/*
 * Holds one success flag and, when run, reports it unchanged through onReturnUpdateCAPKResult on
 * the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnUpdateCAPKResultTask implements Runnable
{
    private final boolean success;

    ReturnUpdateCAPKResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnUpdateCAPKResult(this.success);
    }
}
