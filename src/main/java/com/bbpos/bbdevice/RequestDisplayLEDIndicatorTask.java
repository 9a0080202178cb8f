/*
 * Holds a ContactlessStatus value and, when run, forwards it unchanged to
 * onRequestDisplayLEDIndicator on the listener held in the controller's static field.
 */
package com.bbpos.bbdevice;

final class RequestDisplayLEDIndicatorTask implements Runnable
{
    private final BBDeviceController.ContactlessStatus status;

    RequestDisplayLEDIndicatorTask(final BBDeviceController object, final BBDeviceController.ContactlessStatus status) {
        super();
        this.status = status;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestDisplayLEDIndicator(this.status);
    }
}
