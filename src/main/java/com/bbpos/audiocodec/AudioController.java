package com.bbpos.audiocodec;

import com.bbpos.audio.AudioConstants;
import com.bbpos.audio.AudioPacketReceiver;
import com.bbpos.audio.PacketListener;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.CommandResponse;
import com.bbpos.bbdevice.DataPacket;

/**
 * The tone side of the audio jack for EmvSwipeController: records through an
 * AudioPacketReceiver and turns frames into the tone samples CommandQueue plays. The
 * route mode picks the AudioDeviceType: MOTOROLA plays the wave inverted, the Diff types play the
 * right channel as the negative of the left, and DiffNew4K runs at twice the bit rate.
 */
final class AudioController implements PacketListener {
	private final EmvSwipeController owner;
	private AudioPacketReceiver receiver;
	/**
	 * Retries of the command in flight; EmvSwipeController.sendCommand starts it at 0.
	 */
	int retryCount = 0;
	/**
	 * Set when anything was decoded, good or bad; auto-config uses it to tell a usable level.
	 */
	volatile boolean heard = false;
	private boolean inverted = false;
	private boolean differential = false;

	AudioController(EmvSwipeController owner) {
		this.owner = owner;
		applySettings();
	}

	/**
	 * Starts recording; a recorder that cannot start throws, which startAudio reports as
	 * FAIL_TO_START_AUDIO.
	 */
	final void start() throws Exception {
		if (receiver == null) {
			receiver = new AudioPacketReceiver(this);
		}
		receiver.startRecording();
	}

	final void stop() {
		if (receiver != null) {
			receiver.stopRecording();
		}
	}

	final void applySettings() {
		AudioDeviceType type = AudioDeviceType.NORMAL;
		if (SdkSettings.routeMode >= 0 && SdkSettings.routeMode < AudioDeviceType.values().length) {
			type = AudioDeviceType.values()[SdkSettings.routeMode];
		}
		inverted = type == AudioDeviceType.MOTOROLA;
		differential = type == AudioDeviceType.DiffNew2K || type == AudioDeviceType.DiffNew4K;
		AudioConstants.TONE_ONE = type == AudioDeviceType.DiffNew4K ? 4000 : 2000;
		AudioConstants.TONE_TWO = AudioConstants.TONE_ONE / 2;
		if (receiver != null) {
			receiver.resetDecoder();
		}
	}

	/**
	 * The frame as tone samples for CommandQueue, in the current route mode.
	 */
	final byte[] toTone(byte[] frame, boolean bothChannels) {
		return AudioCodec.toTone(frame, inverted, differential, bothChannels);
	}

	@Override
	public final void onDataReceived() {
		heard = true;
	}

	@Override
	public final void onResponse(CommandResponse response) {
		owner.onCommandReceived(response);
	}

	@Override
	public final void onPacketReceived(DataPacket packet) {
		EmvSwipeController.dispatchCommand(packet);
	}

	@Override
	public final void onEvent(Error event, String message) {
		owner.onError(event, message);
	}
}
