/*
 * Runnable that tears down whichever link the controller currently uses: both Bluetooth types go
 * through disconnectBT, while audio, serial and USB each have their own stop call. Any other
 * connection type leaves the task doing nothing.
 */
package com.bbpos.bbdevice;

final class DisconnectTask implements Runnable {
	private BBDeviceController controller;

	DisconnectTask(BBDeviceController bbdevicecontroller) {
		this.controller = bbdevicecontroller;
	}

	public final void run() {
		if (controller.getConnectionType() == BBDeviceController.ConnectionType.BLUETOOTH_2) {
			controller.disconnectBT();

		} else if (controller.getConnectionType() == BBDeviceController.ConnectionType.BLUETOOTH_4) {
			controller.disconnectBT();

		} else if (controller.getConnectionType() == BBDeviceController.ConnectionType.AUDIO) {
			controller.stopAudio();

		} else if (controller.getConnectionType() == BBDeviceController.ConnectionType.SERIAL) {
			controller.stopSerial();

		} else if (controller.getConnectionType() == BBDeviceController.ConnectionType.USB) {
			controller.stopUsb();

		}
	}
}
