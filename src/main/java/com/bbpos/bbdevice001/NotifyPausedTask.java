package com.bbpos.bbdevice001;

/**
 * Posts the reader going to sleep to the listener.
 */
final class NotifyPausedTask implements Runnable {

    private DeviceBridge controller;

    NotifyPausedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSleepModeEntered();
    }
}
