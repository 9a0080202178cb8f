package com.bbpos.bbdevice001;

/**
 * Posts an unplugged audio reader to the listener.
 */
final class AudioUnpluggedTask implements Runnable {

    private DeviceBridge controller;

    AudioUnpluggedTask(DeviceBridge controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.listener.onAudioDeviceUnplugged();
    }
}
