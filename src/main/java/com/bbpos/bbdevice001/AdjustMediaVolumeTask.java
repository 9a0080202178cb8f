package com.bbpos.bbdevice001;

import android.media.AudioManager;
import android.os.Build;

/**
 * The deferred half of adjustMediaVolume(): the vivo S11t is held at 0, other models get the
 * maximum minus BridgeState.volumeOffset, with one retry when the read-back differs.
 */
final class AdjustMediaVolumeTask implements Runnable {

    private DeviceBridge controller;
    private final AudioManager audioManager;

    AdjustMediaVolumeTask(DeviceBridge controller, AudioManager audioManager) {
        this.controller = controller;
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                controller.handler.post(new VivoVolumeTask(controller, audioManager));
            }
        } else {
            int target = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - BridgeState.volumeOffset;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != target) {
                controller.handler.post(new VolumeRetryTask(controller, audioManager));
            }
        }
    }
}
