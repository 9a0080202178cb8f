/*
 * Runnable that tells BBDeviceController's static listener that a barcode reader connected.
 */
package com.bbpos.bbdevice;

final class BarcodeReaderConnectedNotifier implements Runnable {

	BarcodeReaderConnectedNotifier(BBDeviceController bbdevicecontroller) {
	}

	public final void run() {
		BBDeviceController.listener.onBarcodeReaderConnected();
	}
}
