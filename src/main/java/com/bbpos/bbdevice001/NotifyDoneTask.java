package com.bbpos.bbdevice001;

/**
 * Posts a finished auto-configuration to the listener.
 */
final class NotifyDoneTask implements Runnable {

    private DeviceBridge controller;

    NotifyDoneTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAutoConfigCompleted();
    }
}
