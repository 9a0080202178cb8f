/*
 * Holds the success flag for disabling amount input and, when run, reports it through
 * onReturnDisableInputAmountResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnDisableInputAmountResultTask implements Runnable
{
    private final boolean success;

    ReturnDisableInputAmountResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnDisableInputAmountResult(this.success);
    }
}
