package com.bbpos.bbdevice001;

/**
 * Posts a failed auto-configuration to the listener.
 */
final class NotifyAbortedTask implements Runnable {

    private DeviceBridge controller;

    NotifyAbortedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAutoConfigFailed();
    }
}
