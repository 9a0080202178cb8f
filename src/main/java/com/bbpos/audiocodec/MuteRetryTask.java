package com.bbpos.audiocodec;

import android.media.AudioManager;

/**
 * Posted when muting the music stream did not take: mutes it again, showing the volume panel.
 */
final class MuteRetryTask implements Runnable {
	private final AudioManager audioManager;

	MuteRetryTask(EmvSwipeController controller, AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	public final void run() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
	}
}
