package com.bbpos.bbdevice001;

/**
 * Posts the end of amount entry (the text is shown by the reader) to the listener.
 */
final class NotifyStatusTextTask implements Runnable {

    private DeviceBridge controller;

    NotifyStatusTextTask(DeviceBridge controller, String text) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAmountEntryFinished();
    }
}
