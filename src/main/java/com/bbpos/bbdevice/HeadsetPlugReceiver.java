/*
 * On each headset plug broadcast, records whether a headset with a microphone is present and then
 * sets the music volume: near maximum when plugged, zero when unplugged. The maximum is lowered by
 * a per-model volumeReduction. Some models get the change after a delay, through a posted handler
 * task or a separate thread. isHeadsetMicConnected exposes the last recorded value.
 */
package com.bbpos.bbdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

final class HeadsetPlugReceiver extends BroadcastReceiver {
    /**
     * False until the first plug broadcast, then rewritten on every one.
     */
    boolean headsetMicConnected;

    public final void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
            int state = intent.getExtras().getInt("state");
            int microphone = intent.getExtras().getInt("microphone");
            // Both extras must be non-zero. A missing extra reads as 0, so it counts as unplugged.
            headsetMicConnected = (state==0||microphone==0)? false:true;
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (headsetMicConnected) {
                ((BBDeviceController) null).onAudioDevicePlugged();
                // Models not listed keep 0 and get the full maximum. GT-I8250 falls in the
                // reduction-2 group before its own timing case below.
                int volumeReduction = 0;
                if (Build.MODEL.equalsIgnoreCase("HTC One")) {
                    volumeReduction = 4;
                } else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
                    volumeReduction = 3;
                } else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
                    volumeReduction = 2;
                } else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") ||
                        Build.MODEL.equalsIgnoreCase("Galaxy Nexus") ||
                        Build.MODEL.equalsIgnoreCase("GT-P7510") || Build.MODEL.equalsIgnoreCase("U9500") ||
                        Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("MT870") ||
                        Build.MODEL.equalsIgnoreCase("GT-I9300") || Build.MODEL.equalsIgnoreCase("GT-I9500") ||
                        Build.MODEL.equalsIgnoreCase("GT-I9505") || Build.MODEL.equalsIgnoreCase("GT-S7568") ||
                        Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058") ||
                        Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
                    volumeReduction = 1;
                }
                final int volumeReduction2 = volumeReduction;

                // GT-I8250 runs the 50 ms delayed setter on BBDeviceController.handler. The three
                // SPH models use a new thread with a 300 ms delay. Every other model sleeps 50 ms
                // right here in onReceive.
                if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                    BBDeviceController.handler.post(new DelayedVolumeSetter(this, audioManager, volumeReduction2));
                } else if(!(Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950"))){
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // With a maximum of 15 on an HTC One, 15 minus 4 gives 11.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)-volumeReduction, 0);
                } else {
                    Thread delayedVolume = new Thread(new LongDelayedVolumeSetter(this, audioManager, volumeReduction2));
                    delayedVolume.start();
                }
            } else {
                ((BBDeviceController) null).onAudioDeviceUnplugged();
                // The same three SPH models are muted after 300 ms on a separate thread; all
                // others are muted at once.
                if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                    Thread delayedMute = new Thread(new DelayedMuteRunnable(this, audioManager));
                    delayedMute.start();
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }

            }
        }
    }

    /**
     * Returns the flag set by the last broadcast this receiver handled.
     */
    static boolean isHeadsetMicConnected(HeadsetPlugReceiver receiver) {
        return receiver.headsetMicConnected;
    }
}
