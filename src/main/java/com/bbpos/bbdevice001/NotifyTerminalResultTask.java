/*
 * Passes a TagStatus value and a string, in that order, to the tag status data callback of the
 * bridge's listener; the listener is looked up when run() executes, not at construction.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.TagStatus;

/**
 * Posts a terminal setting read to the listener.
 */
final class NotifyTerminalResultTask implements Runnable {

    private DeviceBridge controller;
    private final TagStatus terminalData;
    private final String data;

    NotifyTerminalResultTask(DeviceBridge controller, TagStatus terminalData, String data) {
        this.controller = controller;
        this.terminalData = terminalData;
        this.data = data;
    }

    @Override
    public final void run() {
        controller.listener.onReturnTagStatusData(terminalData, data);
    }
}
