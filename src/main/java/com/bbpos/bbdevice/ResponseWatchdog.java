/*
 * Timer thread armed after a DataPacket is played; unless cancelled is set before the wait ends,
 * it resends the command or gives up. In normal mode retryCount, shared with retry(), allows four
 * resends, and the fifth timeout reports failure and clears currentCommand.
 */
package com.bbpos.bbdevice;

final class ResponseWatchdog extends Thread {
	boolean cancelled = false;
	private DataPacket command;
	private AudioCommandSender owner;

	ResponseWatchdog(AudioCommandSender owner, DataPacket noAckCommand) {
		this.owner = owner;
		this.command = noAckCommand;
	}

	public final void run() {
		// Base wait of 1000 ms, raised to 1500 ms when the payload exceeds 200 bytes.
		int timeout = 1000;
		if (this.command.getData() != null && this.command.getData().length > 200) {
			timeout += 500;
		}

		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (!this.cancelled) {
			if (AudioCommandSender.isSingleRetryMode(owner)) {
				if (owner.retryCount > 0) {
					owner.clearCurrent();
					return;
				} else {
					owner.retryCount++;
					owner.playCommand(command);
					return;
				}

			} else {
				if (owner.retryCount >= 4) {
					// Command ids 126 and 92 get their own failure callbacks; any other command
					// reports a CRC or timeout error depending on ackPending.
					if (owner.currentCommand.getCommandId() == 126) {
						AudioCommandSender.getController(owner).onReturnCancelCheckCardResult(false);
					} else if (owner.currentCommand.getCommandId() == 92) {
						if (BBDeviceController.amountInputEnabled) {
							AudioCommandSender.getController(owner).onReturnEnableInputAmountResult(false);
						} else {
							AudioCommandSender.getController(owner).onReturnDisableInputAmountResult(false);
						}

					} else if (BBDeviceController.ackPending) {
						AudioCommandSender.getController(owner).reportError(BBDeviceController.Error.CRC_ERROR, "");
					} else {
						AudioCommandSender.getController(owner).reportError(BBDeviceController.Error.TIMEOUT, "");
					}
					owner.clearCurrent();
					return;
				}
				owner.retryCount++;
				owner.playCommand(this.command);
			}
		}
	}
}
