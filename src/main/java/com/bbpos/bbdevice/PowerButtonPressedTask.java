/*
 * When run, calls onPowerButtonPressed on the controller's static listener, passing no arguments.
 */
package com.bbpos.bbdevice;

final class PowerButtonPressedTask implements Runnable
{
    PowerButtonPressedTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onPowerButtonPressed();
    }
}
