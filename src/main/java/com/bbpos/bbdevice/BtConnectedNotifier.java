/*
 * Runnable that passes the stored Bluetooth device to the static listener's onBTConnected callback
 * when run.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

final class BtConnectedNotifier implements Runnable {
	private final BluetoothDevice device;

	BtConnectedNotifier(BBDeviceController controller, BluetoothDevice device) {
		this.device = device;
	}

	public final void run() {
		BBDeviceController.listener.onBTConnected(this.device);
	}
}
