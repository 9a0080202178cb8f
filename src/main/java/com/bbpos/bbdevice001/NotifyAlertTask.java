/*
 * Captures a key injection result string and, when run, forwards it as given to the listener the
 * bridge holds at that moment.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a key injection result to the listener.
 */
final class NotifyAlertTask implements Runnable {

    private DeviceBridge controller;
    private final String warningText;

    NotifyAlertTask(DeviceBridge controller, String warningText) {
        this.controller = controller;
        this.warningText = warningText;
    }

    @Override
    public final void run() {
        controller.listener.onTxnKeyInjectDataResult(warningText);
    }
}
