package com.bbpos.bbdevice001;

/**
 * Posts a locked reader; a failed lock is not posted to the listener.
 */
final class NotifyLockedTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isSuccess;

    NotifyLockedTask(DeviceBridge controller, boolean isSuccess) {
        this.controller = controller;
        this.isSuccess = isSuccess;
    }

    @Override
    public final void run() {
        if (isSuccess) {
            controller.listener.onDeviceLocked();
        }
    }
}
