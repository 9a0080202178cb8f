/*
 * Passes its single TagStatus value to the tag status changed callback of whatever listener the
 * bridge holds at the moment run() executes.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceBridge.TagStatus;

/**
 * Posts a terminal setting update to the listener.
 */
final class NotifyTerminalStatusTask implements Runnable {

    private DeviceBridge controller;
    private final TagStatus terminalData;

    NotifyTerminalStatusTask(DeviceBridge controller, TagStatus terminalData) {
        this.controller = controller;
        this.terminalData = terminalData;
    }

    @Override
    public final void run() {
        controller.listener.onTagStatusChanged(terminalData);
    }
}
