/*
 * Wraps one flag for the audio playing state; running the task reads the bridge's current listener
 * and passes the flag to it.
 */
package com.bbpos.bbdevice001;

/**
 * Posts an audio playing state to the listener.
 */
final class NotifyAudioStateTask implements Runnable {

    private DeviceBridge controller;
    private final boolean isSupport;

    NotifyAudioStateTask(DeviceBridge controller, boolean isSupport) {
        this.controller = controller;
        this.isSupport = isSupport;
    }

    @Override
    public final void run() {
        controller.listener.onPlayAudioStateChanged(isSupport);
    }
}
