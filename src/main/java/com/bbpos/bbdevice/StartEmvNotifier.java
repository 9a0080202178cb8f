/*
 * Runnable invoking the static listener's onRequestStartEmv callback.
 */
package com.bbpos.bbdevice;

final class StartEmvNotifier implements Runnable {

	StartEmvNotifier(BBDeviceController bbdevicecontroller) {
	}

	public final void run() {
		BBDeviceController.listener.onRequestStartEmv();
	}
}
