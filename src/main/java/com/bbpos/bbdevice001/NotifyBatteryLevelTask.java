/*
 * Captures one battery level from the bridge's enum and, when run, reports that same level through
 * the listener's low battery callback, unchanged.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;

/**
 * Posts a low battery to the listener.
 */
final class NotifyBatteryLevelTask implements Runnable {

    private DeviceBridge controller;
    private final BatteryLevel batteryLevel;

    NotifyBatteryLevelTask(DeviceBridge controller, BatteryLevel batteryLevel) {
        this.controller = controller;
        this.batteryLevel = batteryLevel;
    }

    @Override
    public final void run() {
        controller.listener.onBatteryLow(batteryLevel);
    }
}
