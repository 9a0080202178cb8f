package com.bbpos.audiocodec;

import com.bbpos.audio.AudioConstants;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.DataPacket;

/**
 * Audio auto-config: tries each AudioDeviceType at a few volume offsets, asking the device for its
 * key serial number (command 80) each time, and keeps the first settings it answers. Progress
 * goes to onAutoConfigProgressUpdate; the result to onAutoConfigCompleted with the settings text,
 * or to onAutoConfigError. stopAudioCheck ends the run quietly, a device event that is not an
 * answer ends it with INTERRUPTED.
 */
final class AudioCheckTask implements Runnable {
    private static final int[] VOLUME_OFFSETS = { 0, 2, 4, 6 };
    private static final long ANSWER_TIMEOUT_MS = 1500;

    private final EmvSwipeController owner;

    AudioCheckTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SdkSettings.busy = true;
        SdkSettings.interrupted = false;
        AudioConstants.SUPPRESS_ERRORS = true;
        int total = AudioDeviceType.values().length * VOLUME_OFFSETS.length;
        int step = 0;
        try {
            for (AudioDeviceType type : AudioDeviceType.values()) {
                for (int offset : VOLUME_OFFSETS) {
                    if (!SdkSettings.busy) {
                        return;
                    }
                    String candidate = type.ordinal() + ",0," + offset + ",0";
                    if (probe(candidate)) {
                        // the link is given back before the app hears of the end, so that its next
                        // call is not refused as busy
                        SdkSettings.releaseAudio();
                        owner.onAutoConfigCompleted(candidate.equals("0,0,0,0"), candidate);
                        return;
                    }
                    if (SdkSettings.interrupted) {
                        SdkSettings.releaseAudio();
                        owner.onAutoConfigError(AudioAutoConfigError.INTERRUPTED);
                        return;
                    }
                    step++;
                    owner.onAutoConfigProgressUpdate(100.0 * step / total);
                }
            }
            SdkSettings.releaseAudio();
            owner.onAutoConfigError(AudioAutoConfigError.PHONE_NOT_SUPPORTED);
        } finally {
            AudioConstants.SUPPRESS_ERRORS = false;
            SdkSettings.releaseAudio();
        }
    }

    /**
     * Applies the candidate and waits for an answer to command 80.
     */
    private boolean probe(String candidate) {
        SdkSettings.pendingText = candidate;
        SdkSettings.applyRouting(true);
        EmvSwipeController.audioController.applySettings();
        EmvSwipeController.commandQueue.applySettings();
        owner.adjustVolume();
        EmvSwipeController.commandQueue.clear();
        EmvSwipeController.responseData = null;
        EmvSwipeController.audioController.heard = false;
        SdkSettings.configPending = true;
        byte[] payload = { SdkSettings.keyId, 0, -6 };
        EmvSwipeController.sendCommand(new DataPacket((byte) 80, payload));
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        boolean extended = false;
        while (SdkSettings.busy) {
            if (System.currentTimeMillis() >= end) {
                // Something was heard but not understood yet: the answer may still be coming.
                if (extended || !EmvSwipeController.audioController.heard) {
                    break;
                }
                extended = true;
                end += ANSWER_TIMEOUT_MS;
            }
            if (EmvSwipeController.responseData != null || (SdkSettings.interrupted && SdkSettings.interruptedByAnswer)) {
                SdkSettings.configPending = false;
                return true;
            }
            if (SdkSettings.interrupted) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        SdkSettings.configPending = false;
        return false;
    }
}
