/*
 * When run, calls onEnterStandbyMode on the controller's static listener, with no arguments.
 */
package com.bbpos.bbdevice;

final class EnterStandbyModeTask implements Runnable
{
    EnterStandbyModeTask(final BBDeviceController object) {
        super();
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onEnterStandbyMode();
    }
}
