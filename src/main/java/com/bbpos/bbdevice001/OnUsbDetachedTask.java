package com.bbpos.bbdevice001;

/**
 * Posts a USB detach to the listener.
 */
final class OnUsbDetachedTask implements Runnable {

    private DeviceBridge controller;

    OnUsbDetachedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onUsbDisconnected();
    }
}
