/*
 * Passes its boolean, unchanged, to the ICC power-off result callback of the bridge's listener;
 * the listener is looked up only when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts an ICC power-off result to the listener.
 */
final class NotifyPoweredTask implements Runnable {

    private DeviceBridge controller;
    private final boolean turnChrgerOff;

    NotifyPoweredTask(DeviceBridge controller, boolean turnChrgerOff) {
        this.controller = controller;
        this.turnChrgerOff = turnChrgerOff;
    }

    @Override
    public final void run() {
        controller.listener.onReturnPowerOffIccResult(turnChrgerOff);
    }
}
