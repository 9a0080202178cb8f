/*
 * Delivers one HardwareStatus value, fixed at construction, to the hardware status changed
 * callback of the listener the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.HardwareStatus;

/**
 * Posts a hardware status to the listener.
 */
final class NotifyTerminationTask implements Runnable {

    private DeviceBridge controller;
    private final HardwareStatus reason;

    NotifyTerminationTask(DeviceBridge controller, HardwareStatus reason) {
        this.controller = controller;
        this.reason = reason;
    }

    @Override
    public final void run() {
        controller.listener.onHardwareStatusChanged(reason);
    }
}
