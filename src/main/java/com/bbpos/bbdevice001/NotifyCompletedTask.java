package com.bbpos.bbdevice001;

/**
 * Posts the end of the print data to the listener.
 */
final class NotifyCompletedTask implements Runnable {

    private DeviceBridge controller;

    NotifyCompletedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onPrintDataEnd();
    }
}
