package com.bbpos.audiocodec;

import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.DebugLog;
import com.bbpos.bbdevice.HexUtil;

/**
 * Hands the device's data frames to the controller by command code: the answer to command 80
 * (the key serial number request) becomes responseData, the answer to 118 (an AID entry) goes
 * to onTagResponse and the answer to 74 (raw data) to onResponse.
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
		} else if (commandCode == 118) {
			owner.onTagResponse(HexUtil.toHexString(data));
		} else if (commandCode == 74) {
			owner.onResponse(HexUtil.toHexString(data));
		} else {
			DebugLog.log("[ResponseHandler] [handle] unhandled command : " + commandCode);
		}
	}
}
