package com.bbpos.bbdevice;

/**
 * Runnable that forwards one auto-config progress value to BBDeviceController.listener.
 */
final class AudioProgressNotifier
implements Runnable {
    private final double progress;

    AudioProgressNotifier(BBDeviceController controller, double progress) {
        this.progress = progress;
    }

    @Override
    public final void run() {
        BBDeviceController.listener.onAudioAutoConfigProgressUpdate(this.progress);
    }
}
