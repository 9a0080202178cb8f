/*
 * Passes its boolean unchanged to the transparent MSR state changed callback of the listener that
 * the bridge holds when run() executes.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a transparent MSR state to the listener.
 */
final class NotifyToggledTask implements Runnable {

    private DeviceBridge controller;
    private final boolean success;

    NotifyToggledTask(DeviceBridge controller, boolean success) {
        this.controller = controller;
        this.success = success;
    }

    @Override
    public final void run() {
        controller.listener.onTransparentMsrStateChanged(success);
    }
}
