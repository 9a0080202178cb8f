package com.bbpos.bbdevice;

final class ScanStoppedRunnable implements Runnable {
	ScanStoppedRunnable(BBDeviceController controller) {
	}

	/**
	 * Reports the end of a scan through the controller's static listener.
	 */
	public final void run() {
		BBDeviceController.listener.onBTScanStopped();
	}
}
