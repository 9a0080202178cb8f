/*
 * Stores a selected index as an int and passes it unchanged to the listener's selection result
 * callback on run.
 */
package com.bbpos.bbdevice001;

/**
 * Posts a selected index to the listener.
 */
final class NotifyCodeTask implements Runnable {

    private DeviceBridge controller;
    private final int code;

    NotifyCodeTask(DeviceBridge controller, int code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public final void run() {
        controller.listener.onSelectionResult(code);
    }
}
