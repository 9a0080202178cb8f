package com.bbpos.audiocodec;

import android.media.AudioManager;

final class VolumeAdjustTask implements Runnable
{
    private final AudioManager audioManager;

    VolumeAdjustTask(EmvSwipeController emvswipecontroller, AudioManager audiomanager)
    {
        audioManager = audiomanager;
    }

    /**
     * Stream 3 is AudioManager.STREAM_MUSIC, set to its maximum minus SdkSettings.volumeOffset
     * with no UI. If the device does not apply the value, a retry is posted.
     */
    public final void run()
    {
        audioManager.setStreamVolume(3, audioManager.getStreamMaxVolume(3) - SdkSettings.volumeOffset, 0);
        if(audioManager.getStreamVolume(3) != audioManager.getStreamMaxVolume(3) - SdkSettings.volumeOffset)
            EmvSwipeController.handler.post(new VolumeRetryTask(this, audioManager));
    }
}
