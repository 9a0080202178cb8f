package com.bbpos.bbdevice001;

import android.media.AudioManager;

/**
 * Sets the music volume of the vivo S11t to 0 once more, after a first try did not hold.
 */
final class VivoVolumeTask implements Runnable {

    private final AudioManager audioManager;

    VivoVolumeTask(DeviceBridge controller, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
