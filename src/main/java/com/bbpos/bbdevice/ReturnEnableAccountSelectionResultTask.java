/*
 * Holds the success flag of enabling account selection and, when run, reports it through
 * onReturnEnableAccountSelectionResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnEnableAccountSelectionResultTask implements Runnable
{
    private final boolean success;

    ReturnEnableAccountSelectionResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnEnableAccountSelectionResult(this.success);
    }
}
