package com.bbpos.bbdevice001;

/**
 * State shared by every DeviceBridge: the bridge built last, whether an audio session runs, and
 * the audio volume settings that adjustMediaVolume() reads.
 */
final class BridgeState {

    /** The bridge built last; cleared by shutdown(). */
    static DeviceBridge controller;
    /** Set while an audio-jack session runs. */
    static boolean running = false;
    /** When set, the volume is raised 300 ms after the request instead of at once. */
    static boolean delayVolumeAdjust = false;
    /** Steps below the maximum music volume used for the audio jack. */
    static int volumeOffset = 0;

    /**
     * Ends the audio session: the codec is stopped and released and the bridge is forgotten.
     */
    static void shutdown() {
        running = false;
        if (DeviceBridge.audioCodec != null) {
            DeviceBridge.audioCodec.stop();
            DeviceBridge.audioCodec.release();
            DeviceBridge.audioCodec = null;
        }
        controller = null;
    }
}
