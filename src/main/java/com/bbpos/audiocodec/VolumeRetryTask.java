/*
 * Runnable that makes a single further attempt to set stream 3 to its maximum minus
 * SdkSettings.volumeOffset, this time with flag 1, AudioManager's FLAG_SHOW_UI.
 */
package com.bbpos.audiocodec;

import android.media.AudioManager;

final class VolumeRetryTask implements Runnable {
    private final AudioManager audioManager;

    VolumeRetryTask(Object parent, AudioManager manager) {
        this.audioManager = manager;
    }

    public final void run() {
        this.audioManager.setStreamVolume(3, this.audioManager.getStreamMaxVolume(3) - SdkSettings.volumeOffset, 1);
    }
}
