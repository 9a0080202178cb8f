package com.bbpos.bbdevice;

final class IdleRunnable implements Runnable {
	IdleRunnable(BBDeviceController controller) {
	}

	/**
	 * Does nothing when run.
	 */
	public final void run() {
	}
}
