/*
 * Passes each result of the older LE scan API, with its scan record, to the manager's
 * onDeviceScanned; the signal strength is not passed on.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BtLegacyScanCallback implements BluetoothAdapter.LeScanCallback {
	private BluetoothManager manager;

	BtLegacyScanCallback(BluetoothManager manager) {
		this.manager = manager;
	}

	public final void onLeScan(BluetoothDevice bluetoothDevice,
			int rssi, byte[] scanRecord) {
		this.manager.onDeviceScanned(bluetoothDevice, scanRecord);
	}
}
