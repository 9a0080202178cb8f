package com.bbpos.bbdevice001;

/**
 * Posts a headset pulled out during audio to the listener.
 */
final class OnHeadsetDetachedTask implements Runnable {

    private DeviceBridge controller;

    OnHeadsetDetachedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAudioInterrupted();
    }
}
