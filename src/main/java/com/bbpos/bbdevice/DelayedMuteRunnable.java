/*
 * Mutes the music stream 300 ms after it starts. It is run on its own thread, so the sleep does
 * not hold up the caller.
 */
package com.bbpos.bbdevice;

import android.media.AudioManager;

final class DelayedMuteRunnable implements Runnable {
    private final AudioManager audioManager;

    DelayedMuteRunnable(HeadsetPlugReceiver headsetPlugReceiver, AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public final void run() {
        /* delay mute by 300ms */
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Flags 0 change the volume without showing UI. An interrupted sleep still mutes.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }
}
