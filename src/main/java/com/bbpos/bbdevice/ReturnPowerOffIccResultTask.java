/*
 * Holds one success flag and, when run, reports it unchanged through onReturnPowerOffIccResult on
 * the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnPowerOffIccResultTask implements Runnable
{
    private final boolean success;

    ReturnPowerOffIccResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnPowerOffIccResult(this.success);
    }
}
