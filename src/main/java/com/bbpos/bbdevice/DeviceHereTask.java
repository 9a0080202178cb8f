/*
 * Holds a presence flag and, when run, reports it unchanged through onDeviceHere on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

final class DeviceHereTask implements Runnable
{
    private final boolean present;

    DeviceHereTask(final BBDeviceController object, final boolean present) {
        super();
        this.present = present;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onDeviceHere(this.present);
    }
}
