package com.bbpos.audio;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.CommandResponse;
import com.bbpos.bbdevice.DataPacket;

/**
 * Receives what AudioPacketReceiver decodes from the microphone.
 */
public interface PacketListener {
	/**
	 * Any frame was decoded, good or bad.
	 */
	void onDataReceived();

	/**
	 * A checked 0xF1 status frame: command and status.
	 */
	void onResponse(CommandResponse response);

	/**
	 * A checked data frame: command, flag byte and payload.
	 */
	void onPacketReceived(DataPacket packet);

	void onEvent(Error event, String message);
}
