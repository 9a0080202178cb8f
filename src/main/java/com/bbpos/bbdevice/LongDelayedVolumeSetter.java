/*
 * Makes the same volume change as DelayedVolumeSetter but after a 300 ms wait, setting music to
 * its maximum minus volumeReduction. It is started on its own thread.
 */
package com.bbpos.bbdevice;

import android.media.AudioManager;

final class LongDelayedVolumeSetter implements Runnable {
    private final AudioManager audioManager;
    private final int volumeReduction;

    LongDelayedVolumeSetter(HeadsetPlugReceiver receiver, AudioManager audioManager, int volumeReduction) {
        this.audioManager = audioManager;
        this.volumeReduction = volumeReduction;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // For a maximum of 15 and a reduction of 0, the volume becomes 15. An interrupted sleep
        // still sets it.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-volumeReduction, 0);
    }
}
