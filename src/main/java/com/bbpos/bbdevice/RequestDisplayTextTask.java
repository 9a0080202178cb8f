/*
 * Holds one DisplayText value and, when run, passes it unchanged to onRequestDisplayText on the
 * listener kept in the controller's static field.
 */
package com.bbpos.bbdevice;

final class RequestDisplayTextTask implements Runnable
{
    private final BBDeviceController.DisplayText text;

    RequestDisplayTextTask(final BBDeviceController object, final BBDeviceController.DisplayText text) {
        super();
        this.text = text;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestDisplayText(this.text);
    }
}
