package com.bbpos.bbdevice001;

/**
 * Posts a powered-down reader to the listener.
 */
final class NotifyEndTask implements Runnable {

    private DeviceBridge controller;

    NotifyEndTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onPowerDown();
    }
}
