package com.bbpos.audiocodec;

import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.DebugLog;
import com.bbpos.bbdevice.HexUtil;

/**
 * Hands the device's data frames to the controller by command code: the answer to command 80
 * (the key serial number request) becomes responseData, the answer to 118 goes to onTagResponse
 * while AID entries are answered and to onResponse for the extra tags after them, as the answer
 * to 74 (raw data) does.
 */
final class ResponseHandler {
	private final EmvSwipeController owner;
	private byte commandCode = -1;

	ResponseHandler(EmvSwipeController owner) {
		this.owner = owner;
	}

	final void reset() {
		commandCode = -1;
	}

	/**
	 * Code of the last frame handled since reset, or -1.
	 */
	final byte getCommandCode() {
		return commandCode;
	}

	final void handle(DataPacket command) {
		commandCode = command.getCommand();
		byte[] data = command.getData() == null ? new byte[0] : command.getData();
		if (commandCode == 80) {
			owner.onResponseData(data);
		} else if (commandCode == 118 && EmvSwipeController.tagIndex < EmvSwipeController.tagNames.length) {
			owner.onTagResponse(HexUtil.toHexString(data));
		} else if (commandCode == 118 || commandCode == 74) {
			owner.onResponse(HexUtil.toHexString(data));
		} else {
			DebugLog.log("[ResponseHandler] [handle] unhandled command : " + commandCode);
		}
	}
}
