/*
 * After 50 ms, sets the music volume to its maximum minus volumeReduction; the receiver argument
 * is not kept.
 */
package com.bbpos.bbdevice;

import android.media.AudioManager;

final class DelayedVolumeSetter implements Runnable {
    private final AudioManager audioManager;
    private final int volumeReduction;

    DelayedVolumeSetter(HeadsetPlugReceiver receiver, AudioManager audioManager, int volumeReduction) {
        this.audioManager = audioManager;
        this.volumeReduction = volumeReduction;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With a device maximum of 15 and a reduction of 2, the volume becomes 13.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-volumeReduction, 0);
    }
}
