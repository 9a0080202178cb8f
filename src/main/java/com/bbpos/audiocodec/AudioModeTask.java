package com.bbpos.audiocodec;

/**
 * Turns standby on or off: with standby, stopAudio keeps the link in AUDIO mode.
 */
final class AudioModeTask implements Runnable {
    private final boolean enabled;

    AudioModeTask(EmvSwipeController owner, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        EmvSwipeController.standbyEnabled = enabled;
    }
}
