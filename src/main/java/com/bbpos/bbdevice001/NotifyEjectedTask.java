package com.bbpos.bbdevice001;

/**
 * Posts cancelled print data to the listener.
 */
final class NotifyEjectedTask implements Runnable {

    private DeviceBridge controller;

    NotifyEjectedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onPrintDataCancelled();
    }
}
