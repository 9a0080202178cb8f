package com.bbpos.bbdevice001;

/**
 * Posts a pressed power button to the listener.
 */
final class NotifyReleasedTask implements Runnable {

    private DeviceBridge controller;

    NotifyReleasedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onPowerButtonPressed();
    }
}
