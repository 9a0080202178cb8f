/*
 * Holds the success flag for enabling amount input and, when run, reports it through
 * onReturnEnableInputAmountResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnEnableInputAmountResultTask implements Runnable
{
    private final boolean success;

    ReturnEnableInputAmountResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEnableInputAmountResult(this.success);
    }
}
