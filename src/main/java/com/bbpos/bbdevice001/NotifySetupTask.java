package com.bbpos.bbdevice001;

/**
 * Posts a started auto-configuration to the listener.
 */
final class NotifySetupTask implements Runnable {

    private DeviceBridge controller;

    NotifySetupTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAutoConfigStarted();
    }
}
