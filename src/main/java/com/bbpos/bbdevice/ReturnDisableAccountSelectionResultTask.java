/*
 * Holds the success flag of disabling account selection and, when run, reports it through
 * onReturnDisableAccountSelectionResult on the controller's static listener.
 */
package com.bbpos.bbdevice;

final class ReturnDisableAccountSelectionResultTask implements Runnable
{
    private final boolean success;

    ReturnDisableAccountSelectionResultTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onReturnDisableAccountSelectionResult(this.success);
    }
}
