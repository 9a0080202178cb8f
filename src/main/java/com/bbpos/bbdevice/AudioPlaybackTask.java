/*
 * Plays one serialized command as 8-bit stereo PCM on a worker thread started by
 * AudioCommandSender.playCommand, then arms a ResponseWatchdog for any pending DataPacket.
 * Playback runs under the sender's lock, so successive clips play one after another, and the lock
 * is released before the watchdog restarts.
 */
package com.bbpos.bbdevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlaybackTask implements Runnable {
	private final byte[] data;
	private AudioCommandSender owner;

	AudioPlaybackTask(AudioCommandSender owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}

	public final void run() {
		synchronized (AudioCommandSender.getLock(owner)) {
			if (!AudioCommandSender.isTrackReusable(owner)) {
				if (owner.audioTrack != null) {
					try {
						owner.audioTrack.stop();
						owner.audioTrack.release();
						owner.audioTrack = null;
					} catch (Exception e) {
					}
				}

				int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
				// The static-mode buffer must hold the whole clip, so it grows past the minimum
				// when the data is longer.
				bufferSize = Math.max(bufferSize, data.length);
				owner.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STATIC);

				owner.audioTrack.setStereoVolume(1.0f, 1.0f);
				owner.audioTrack.write(data, 0, data.length);
				owner.audioTrack.play();
			} else {
				try {
					owner.audioTrack.write(data, 0, data.length);
				} catch (Exception e) {
				}
			}

			try {
				// Waits out the clip: 44100 frames per second times two one-byte channels is 88200
				// bytes per second, so 8820 bytes wait 100 ms, plus 300 ms more.
				int duration = (int) Math.ceil(1000.0 * data.length / 88200);
				Thread.sleep(duration);
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Restart the watchdog for the command just played
		if (owner.currentCommand != null
				&& owner.currentCommand instanceof DataPacket) {
			if (owner.watchdog != null) {
				owner.watchdog.cancelled = true;
				owner.watchdog = null;
			}
			DataPacket noAckCommand = (DataPacket) owner.currentCommand.copy();
			noAckCommand.setFlag((byte) 0x01);
			owner.watchdog = new ResponseWatchdog(owner, noAckCommand);
			owner.watchdog.start();
		}
	}
}
