package com.bbpos.bbdevice001;

import android.media.AudioManager;

/**
 * Sets the music volume to the maximum minus BridgeState.volumeOffset once more, after a first try
 * did not hold.
 */
final class VolumeRetryTask implements Runnable {

    private final AudioManager audioManager;

    VolumeRetryTask(DeviceBridge controller, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - BridgeState.volumeOffset, 0);
    }
}
