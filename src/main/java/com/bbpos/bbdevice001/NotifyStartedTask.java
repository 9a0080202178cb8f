package com.bbpos.bbdevice001;

/**
 * Posts a started transaction to the listener.
 */
final class NotifyStartedTask implements Runnable {

    private DeviceBridge controller;

    NotifyStartedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onTransactionStarted();
    }
}
