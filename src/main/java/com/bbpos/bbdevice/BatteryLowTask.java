/*
 * Carries one battery status value and, when run, reports it through onBatteryLow on the
 * controller's static listener.
 */
package com.bbpos.bbdevice;

final class BatteryLowTask implements Runnable
{
    private final BBDeviceController.BatteryStatus status;

    BatteryLowTask(final BBDeviceController object, final BBDeviceController.BatteryStatus status) {
        super();
        this.status = status;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onBatteryLow(this.status);
    }
}
