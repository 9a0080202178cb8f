/*
 * Holds a PinEntrySource value and, when run, hands it to onRequestPinEntry on the listener stored
 * in the controller's static field.
 */
package com.bbpos.bbdevice;

final class RequestPinEntryTask implements Runnable
{
    private final BBDeviceController.PinEntrySource source;

    RequestPinEntryTask(final BBDeviceController object, final BBDeviceController.PinEntrySource source) {
        super();
        this.source = source;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onRequestPinEntry(this.source);
    }
}
