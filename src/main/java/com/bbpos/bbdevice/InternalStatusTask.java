/*
 * Holds one success flag and, when run, reports it through onReturnIntegrityCheckResult, but only
 * when the static listener is a CallbackHandler; otherwise, including a null listener, run does
 * nothing.
 */
package com.bbpos.bbdevice;

final class InternalStatusTask implements Runnable
{
    private final boolean success;

    InternalStatusTask(final BBDeviceController object, final boolean success) {
        super();
        this.success = success;
    }

    @Override
    public final void run() {
        if (BBDeviceController.listener instanceof CallbackHandler) {
            CallbackHandler handler = (CallbackHandler)BBDeviceController.listener;
            boolean success = this.success;
            handler.onReturnIntegrityCheckResult(success);
        }
    }
}
