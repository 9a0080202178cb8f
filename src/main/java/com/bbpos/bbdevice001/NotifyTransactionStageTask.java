/*
 * Delivers one DeviceState value, fixed at construction, to the device state changed callback of
 * the listener the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.DeviceState;

/**
 * Posts a new device state to the listener.
 */
final class NotifyTransactionStageTask implements Runnable {

    private DeviceBridge controller;
    private final DeviceState stage;

    NotifyTransactionStageTask(DeviceBridge controller, DeviceState stage) {
        this.controller = controller;
        this.stage = stage;
    }

    @Override
    public final void run() {
        controller.listener.onDeviceStateChanged(stage);
    }
}
