package com.bbpos.bbdevice001;

/**
 * Posts an idle keypad to the listener.
 */
final class NotifyIdleTask implements Runnable {

    private DeviceBridge controller;

    NotifyIdleTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onKeypadIdle();
    }
}
