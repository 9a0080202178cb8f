/*
 * Reports a communication error through the OTA controller singleton; any Throwable from that call
 * is caught and dropped.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class CommunicationErrorNotifier implements Runnable {
	CommunicationErrorNotifier(BBDeviceController controller) {
	}

	public final void run() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
		} catch (Throwable e) {
		}

	}
}
