package com.bbpos.audiocodec;

import android.content.Context;

import com.bbpos.bbdevice.DebugLog;

/**
 * Shared audio-jack settings and the state of an audio auto-config run. The settings text has the
 * form "routeMode,audioRouted,volumeOffset,useDelayedVolume" (for example "0,1,2,0"); it is what
 * AudioCheckTask reports through onAutoConfigCompleted and what a caller hands back later. The
 * volume offset is how many steps below the stream maximum the music volume is set.
 */
public final class SdkSettings {
	static EmvSwipeController owner;
	static CommandQueue commandQueue;
	static AudioController audioController;
	static Context appContext;

	/**
	 * Settings text still to be applied; "" means the defaults.
	 */
	public static String pendingText = "";
	private static String appliedText = null;
	static int routeMode = 0;
	static boolean audioRouted = false;
	static int volumeOffset = 0;
	static boolean useDelayedVolume = false;

	/**
	 * Key id byte sent with command 80, the request for the device's key serial number.
	 */
	static byte keyId = 0;
	/**
	 * Whether plugging and unplugging the reader is reported at all.
	 */
	public static boolean detectDevice = true;
	/**
	 * Prefix byte that leads the data of commands 74 and 118, as keyId leads command 80's.
	 */
	static byte commandHeader = 0;

	/**
	 * True while an auto-config run owns the audio link.
	 */
	static boolean busy = false;
	/**
	 * Set when a device event ends the run early; interruptedByAnswer tells whether the event was
	 * a device answer, which means the settings in use work.
	 */
	static boolean interrupted = false;
	static boolean interruptedByAnswer = false;
	/**
	 * True while a settings candidate waits for the device to answer.
	 */
	static boolean configPending = false;

	/**
	 * Parses pendingText into the settings when it changed or when force is set. A text that
	 * does not parse leaves the settings as they are.
	 */
	static void applyRouting(boolean force) {
		if (!force && pendingText.equals(appliedText)) {
			return;
		}
		appliedText = pendingText;
		if (pendingText.length() == 0) {
			routeMode = 0;
			audioRouted = false;
			volumeOffset = 0;
			useDelayedVolume = false;
			return;
		}
		String[] parts = pendingText.split(",");
		try {
			int mode = Integer.parseInt(parts[0].trim());
			boolean routed = Integer.parseInt(parts[1].trim()) != 0;
			int offset = Integer.parseInt(parts[2].trim());
			boolean delayed = Integer.parseInt(parts[3].trim()) != 0;
			routeMode = mode;
			audioRouted = routed;
			volumeOffset = offset;
			useDelayedVolume = delayed;
		} catch (RuntimeException e) {
			DebugLog.log("[SdkSettings] [applyRouting] invalid settings : " + pendingText);
		}
	}

	static String currentText() {
		return routeMode + "," + (audioRouted ? 1 : 0) + "," + volumeOffset + "," + (useDelayedVolume ? 1 : 0);
	}

	/**
	 * Called for device events that arrive during a run; they end it.
	 */
	static void setInterrupted(boolean byAnswer) {
		interruptedByAnswer = byAnswer;
		interrupted = true;
	}

	/**
	 * The device answered the pending candidate: its settings are kept and the run ends.
	 */
	static void finishConfig() {
		configPending = false;
		setInterrupted(true);
	}

	/**
	 * Ends the run and gives the audio link back.
	 */
	static void releaseAudio() {
		busy = false;
		configPending = false;
	}
}
