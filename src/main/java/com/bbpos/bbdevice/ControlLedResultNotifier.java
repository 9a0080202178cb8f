/*
 * Runnable that delivers an LED control outcome, a success flag and message captured at
 * construction, to the static listener.
 */
package com.bbpos.bbdevice;

final class ControlLedResultNotifier implements Runnable {
	private final boolean success;
	private final String message;

	ControlLedResultNotifier(BBDeviceController controller, boolean success,
			String message) {
		this.success = success;
		this.message = message;
	}

	public final void run() {
		BBDeviceController.listener.onReturnControlLEDResult(this.success, this.message);
	}
}
