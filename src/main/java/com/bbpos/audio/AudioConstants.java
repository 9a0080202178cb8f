package com.bbpos.audio;

import android.media.MediaRecorder;

/**
 * Parameters of the audio-jack tone link. A 1 bit is one full cycle of TONE_ONE and a 0 bit one
 * half cycle of TONE_TWO, so the bit rate is TONE_ONE; TONE_THREE is the level (of 32767) a
 * sample must pass to count as signal. The audio-jack controller switches the tones for readers
 * that run at twice the rate.
 */
public final class AudioConstants {
	public static int TONE_ONE = 2000;
	public static int TONE_TWO = 1000;
	public static int TONE_THREE = 2000;
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	/**
	 * Set while bad frames are expected, as during audio auto-config, so they raise no COMM_ERROR.
	 */
	public static boolean SUPPRESS_ERRORS = false;
}
