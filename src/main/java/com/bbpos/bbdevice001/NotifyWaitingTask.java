package com.bbpos.bbdevice001;

/**
 * Posts a request for the amount to the listener.
 */
final class NotifyWaitingTask implements Runnable {

    private DeviceBridge controller;

    NotifyWaitingTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onRequestSetAmount();
    }
}
