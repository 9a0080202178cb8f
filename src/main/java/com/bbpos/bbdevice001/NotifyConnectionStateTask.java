package com.bbpos.bbdevice001;

/**
 * Posts a plugged audio reader to the listener.
 */
final class NotifyConnectionStateTask implements Runnable {

    private DeviceBridge controller;

    NotifyConnectionStateTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAudioDevicePlugged();
    }
}
