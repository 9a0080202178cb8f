/*
 * When run, calls onPowerDown on the controller's static listener; it carries no data.
 */
package com.bbpos.bbdevice;

final class PowerDownTask implements Runnable
{
    PowerDownTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onPowerDown();
    }
}
