package com.bbpos.bbdevice001;

/**
 * Posts the start of amount entry (the text is shown by the reader) to the listener.
 */
final class NotifyLabelTask implements Runnable {

    private DeviceBridge controller;

    NotifyLabelTask(DeviceBridge controller, String message) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAmountEntryStarted();
    }
}
