package com.bbpos.bbdevice;

final class DisconnectTask implements Runnable {
	private BBDeviceController controller;

	DisconnectTask(BBDeviceController bbdevicecontroller) {
		this.controller = bbdevicecontroller;
	}

	/**
	 * The mode is read when the task runs, not when it is created.
	 */
	public final void run() {
		// Both Bluetooth modes share disconnectBT(); a mode not listed here leaves the connection
		// untouched.
		if (BBDeviceController.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_2) {
			controller.disconnectBT();

		} else if (BBDeviceController.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_4) {
			controller.disconnectBT();

		} else if (BBDeviceController.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.AUDIO) {
			controller.stopAudio();

		} else if (BBDeviceController.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.SERIAL) {
			controller.stopSerial();

		} else if (BBDeviceController.getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.USB) {
			controller.stopUsb();

		}
	}
}
