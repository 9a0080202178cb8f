/*
 * Runnable that reports a battery status to the listener's onBatteryStatusChanged; the status is
 * fixed at construction and the listener is read when it runs.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;

final class BatteryLowCallback implements Runnable {
    private final BatteryStatus batteryStatus;

    BatteryLowCallback(EmvSwipeController controller, BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onBatteryStatusChanged(batteryStatus);
    }
}
