/*
 * When run, calls onRequestClearDisplay on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class RequestClearDisplayTask implements Runnable
{
    RequestClearDisplayTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestClearDisplay();
    }
}
