package com.bbpos.bbdevice001;

/**
 * Posts an initialized reader to the listener.
 */
final class NotifyReadyTask implements Runnable {

    private DeviceBridge controller;

    NotifyReadyTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onInitialized();
    }
}
