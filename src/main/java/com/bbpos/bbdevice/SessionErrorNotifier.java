/*
 * Runnable that forwards a session error kind and its message, both fixed at construction, to the
 * static listener's onSessionError.
 */
package com.bbpos.bbdevice;

final class SessionErrorNotifier implements Runnable {
	private final BBDeviceController.SessionError error;
	private final String message;

	SessionErrorNotifier(BBDeviceController controller,
			BBDeviceController.SessionError error, String message) {
		this.error = error;
		this.message = message;
	}

	public final void run() {
		BBDeviceController.listener.onSessionError(this.error, this.message);
	}
}
