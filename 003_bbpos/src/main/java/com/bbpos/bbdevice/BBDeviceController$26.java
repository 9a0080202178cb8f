package com.bbpos.bbdevice;

final class BBDeviceController$26 implements Runnable {
	BBDeviceController$26(BBDeviceController controller) {
	}

	/**
	 * Does nothing when run.
	 */
	public final void run() {
	}
}
