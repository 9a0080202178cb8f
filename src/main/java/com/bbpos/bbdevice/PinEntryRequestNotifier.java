/*
 * Runnable asking the static listener for PIN entry, always naming the phone as the source.
 */
package com.bbpos.bbdevice;

final class PinEntryRequestNotifier implements Runnable {

	PinEntryRequestNotifier(BBDeviceController bbdevicecontroller) {
	}

	public final void run() {
		BBDeviceController.listener.onRequestPinEntry(BBDeviceController.PinEntrySource.PHONE);
	}
}
