package com.bbpos.audiocodec;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.Checksum;
import com.bbpos.bbdevice.CommandResponse;
import com.bbpos.bbdevice.DataPacket;

/**
 * Plays commands to the reader as tones. One command is in flight at a time: it stays current
 * until the device's status frame finishes it, and it is played again when no answer comes within
 * a second, up to four times, after which CRC_ERROR is reported.
 */
final class CommandQueue {
	private static final int MAX_RETRIES = 4;
	private static final long ANSWER_TIMEOUT_MS = 1000;

	private final EmvSwipeController owner;
	private final Object lock = new Object();
	private DataPacket current;
	private boolean running = false;
	/**
	 * Follows SdkSettings.audioRouted: play the tone on both channels or on the left one only.
	 */
	private boolean bothChannels;

	CommandQueue(EmvSwipeController owner, Context context) {
		this.owner = owner;
		applySettings();
	}

	final void start() {
		running = true;
	}

	final void stop() {
		running = false;
		clear();
	}

	final void applySettings() {
		bothChannels = SdkSettings.audioRouted;
	}

	/**
	 * Refused (false) while another command is in flight or the queue is not running.
	 */
	final boolean sendCommand(DataPacket command) {
		synchronized (lock) {
			if (current != null || !running) {
				return false;
			}
			current = command;
		}
		play(frameOf(command), command);
		return true;
	}

	/**
	 * A bare status frame: 0xF1, command, status, checksum. Nothing waits for an answer.
	 */
	final void sendPacket(CommandResponse frame) {
		byte[] head = { (byte) 0xF1, frame.getCommand(), frame.getStatus() };
		byte[] bytes = { head[0], head[1], head[2], Checksum.calculate(head) };
		play(bytes, null);
	}

	final void retry() {
		DataPacket command;
		synchronized (lock) {
			command = current;
		}
		if (command == null) {
			return;
		}
		if (EmvSwipeController.audioController.retryCount >= MAX_RETRIES) {
			clear();
			owner.onError(Error.CRC_ERROR, "");
			return;
		}
		EmvSwipeController.audioController.retryCount++;
		play(frameOf(command), command);
	}

	/**
	 * A status frame for the command in flight ends it.
	 */
	final void finishCommand(CommandResponse frame) {
		synchronized (lock) {
			if (current != null && current.getCommand() == frame.getCommand()) {
				current = null;
			}
		}
	}

	/**
	 * Code of the command in flight, or -1.
	 */
	final byte getCurrentCommand() {
		synchronized (lock) {
			return current == null ? (byte) -1 : current.getCommand();
		}
	}

	final void clear() {
		synchronized (lock) {
			current = null;
		}
	}

	/**
	 * Command, flag byte, two-byte big-endian length, payload, then the checksum of all of these.
	 */
	private static byte[] frameOf(DataPacket command) {
		byte[] data = command.getData() == null ? new byte[0] : command.getData();
		byte[] frame = new byte[data.length + 5];
		frame[0] = command.getCommand();
		frame[1] = command.getSubCommand();
		frame[2] = (byte) (data.length >> 8);
		frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, 4, data.length);
		byte[] checked = new byte[data.length + 4];
		System.arraycopy(frame, 0, checked, 0, checked.length);
		frame[frame.length - 1] = Checksum.calculate(checked);
		return frame;
	}

	/**
	 * Plays on its own thread; tones never overlap. A command still in flight a second after its
	 * tone ended is retried.
	 */
	private void play(final byte[] frame, final DataPacket command) {
		if (!running) {
			return;
		}
		final byte[] tone = EmvSwipeController.audioController.toTone(frame, bothChannels);
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioCodec.play(tone);
				if (command == null) {
					return;
				}
				try {
					Thread.sleep(ANSWER_TIMEOUT_MS);
				} catch (InterruptedException e) {
				}
				synchronized (lock) {
					if (current != command) {
						return;
					}
				}
				retry();
			}
		}).start();
	}
}
