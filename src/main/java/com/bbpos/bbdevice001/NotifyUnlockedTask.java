package com.bbpos.bbdevice001;

/**
 * Posts an unlocked reader; a failed unlock is not posted to the listener.
 */
final class NotifyUnlockedTask implements Runnable {

    private DeviceBridge controller;
    private final boolean status;

    NotifyUnlockedTask(DeviceBridge controller, boolean status) {
        this.controller = controller;
        this.status = status;
    }

    @Override
    public final void run() {
        if (status) {
            controller.listener.onDeviceUnlocked();
        }
    }
}
