/*
 * When run, calls onDeviceReset on the controller's static listener; it carries no data.
 */
package com.bbpos.bbdevice;

final class DeviceResetTask implements Runnable
{
    DeviceResetTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onDeviceReset();
    }
}
