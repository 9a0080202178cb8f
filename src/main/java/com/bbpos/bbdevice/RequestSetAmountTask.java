/*
 * When run, calls onRequestSetAmount on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class RequestSetAmountTask implements Runnable
{
    RequestSetAmountTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestSetAmount();
    }
}
