package com.bbpos.bbdevice001;

/**
 * Posts a request for online processing to the listener.
 */
final class NotifyPromptTask implements Runnable {

    private DeviceBridge controller;
    private final String message;

    NotifyPromptTask(DeviceBridge controller, String message) {
        this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        controller.listener.onRequestOnlineProcess(message);
    }
}
