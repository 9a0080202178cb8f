/*
 * Runnable that reports the stored percentage value to the listener's onAudioLevelChanged when it
 * runs.
 */
package com.bbpos.audiocodec;

final class AutoConfigProgressCallback implements Runnable {
    private final double percentage;

    AutoConfigProgressCallback(EmvSwipeController controller, double percentage) {
        this.percentage = percentage;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onAudioLevelChanged(percentage);
    }
}
