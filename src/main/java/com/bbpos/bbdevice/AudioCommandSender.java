package com.bbpos.bbdevice;

import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * Responsible for sending commands over audio link. A watchdog resends the current command when no response
 * arrives in time; after four retries the command is considered failed.
 */
final class AudioCommandSender {
	/**
	 * Pending command awaiting its response, or null when idle. Only DataPacket instances are ever
	 * stored here.
	 */
	DataPacket currentCommand;
	private boolean waitingForAck;
	ResponseWatchdog watchdog;
	protected static final byte[] toneData = new byte[]{100, 100, 105, 110, 103, 0};
	private static final byte[] toneData2 = new byte[]{(byte)0xc4, (byte)0x4b, (byte)0x86, (byte)0x6e};
	AudioTrack audioTrack = null;
	int retryCount;
	private final Object lock = new Object();
	private final ArrayList<BaseCommand> lastCommands = new ArrayList<BaseCommand>();

	/**
	 * Try sending a command. If there is a current command, the new command is discarded.
	 */
	protected final boolean sendCommand(BaseCommand command) {
		// Only a DataPacket is refused while one is pending; any other command is played at once.
		if (this.currentCommand != null && command instanceof DataPacket) {
			return false;
		}
		if (command instanceof DataPacket) this.waitingForAck = false;

		// A new send resets the retry budget; retry() and the watchdog call playCommand directly,
		// so their count carries over.
		this.retryCount = 0;
		this.playCommand(command);
		return true;
	}

	/**
	 * Unconditionally play a command. Need to cancel any pending timers to ensure they do not send commands.
	 * @param command the message to transmit
	 */
	final void playCommand(BaseCommand command) {
		if (this.watchdog != null) {
			this.watchdog.cancelled = true;
			this.watchdog = null;
		}
		if (command instanceof DataPacket) {
			this.currentCommand = (DataPacket)command;
		}
		byte[] data = command.serializePlain();
		// Playback runs on its own thread, which arms a fresh watchdog once the audio has
		// finished.
		new Thread(new AudioPlaybackTask(this, data)).start();
		// keeps the last 20 sent messages
		lastCommands.add(command);
		if (lastCommands.size() > 20) {
			lastCommands.remove(0);
		}
	}

	/**
	 * Get operation code of the current command.
	 * @return operation code. If there is no current command, 0xff is returned.
	 */
	protected final byte getCurrentCode() {
		if (this.currentCommand != null) {
			return this.currentCommand.getCommandId();
		}
		return (byte) 0xff;
	}

	/**
	 * Clear current command and associated no ACK timer.
	 */
	protected final void clearCurrent() {
		this.currentCommand = null;
		if (this.watchdog != null) {
			this.watchdog.cancelled = true;
			this.watchdog = null;
		}
	}

	/**
	 * Handle a BBDeviceResponse.
	 * If the response completes or errors the current command, the current command is cleared.
	 */
	protected final void handleResponse(CommandResponse response) {
		// A matching response code ends the pending command; status -15 ends it whatever the code.
		if (this.currentCommand != null && response.getCommandId() == this.currentCommand.getCommandId()) {
			this.clearCurrent(); // fully completes our current command
			return;
		}

		if (response.getStatus() == -15) {
			this.clearCurrent(); // errors our current command
			return;
		}
	}

	/**
	 * Resend the current command because BBDevice-Controller complained about a crc error.
	 */
	protected final void retry() {
		if (this.currentCommand != null) {
			if (this.watchdog != null) {
				this.watchdog.cancelled = true;
				this.watchdog = null;
			}

			// Kept before clearCurrent() nulls the field, so the same command can be replayed.
			DataPacket existingCommand = this.currentCommand;
			this.clearCurrent();

			// Allows four resends after the first send; the fifth CRC complaint reports an error
			// instead.
			if (this.retryCount >= 4) {
				getController(this).reportError(BBDeviceController.Error.CRC_ERROR, "");
				return;
			}
			this.retryCount++;
			this.playCommand(existingCommand);
		}
	}

	// Whether a timed-out command is resent only once.
	static boolean isSingleRetryMode(AudioCommandSender sender) {
		return false;
	}

	static BBDeviceController getController(AudioCommandSender sender) {
		return null;
	}

	// Monitor guarding audio playback.
	static Object getLock(AudioCommandSender sender) {
		return sender.lock;
	}

	// Whether the existing audio track is written to instead of being recreated.
	static boolean isTrackReusable(AudioCommandSender sender) {
		return false;
	}
}
