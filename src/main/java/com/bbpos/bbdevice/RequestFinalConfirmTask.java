/*
 * When run, calls onRequestFinalConfirm on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class RequestFinalConfirmTask implements Runnable
{
    RequestFinalConfirmTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestFinalConfirm();
    }
}
