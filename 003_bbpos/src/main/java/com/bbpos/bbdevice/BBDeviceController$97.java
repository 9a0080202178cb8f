package com.bbpos.bbdevice;

final class BBDeviceController$97 implements Runnable {
	BBDeviceController$97(BBDeviceController controller) {
	}

	/**
	 * Reports the end of a scan through the controller's static listener.
	 */
	public final void run() {
		BBDeviceController.listener.onBTScanStopped();
	}
}
