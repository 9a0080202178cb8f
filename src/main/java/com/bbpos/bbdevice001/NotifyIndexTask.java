package com.bbpos.bbdevice001;

/**
 * Posts the reader waking up to the listener.
 */
final class NotifyIndexTask implements Runnable {

    private DeviceBridge controller;

    NotifyIndexTask(DeviceBridge controller, int statusDetail) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onSleepModeExited();
    }
}
