package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class BluetoothManager$7 implements BluetoothAdapter.LeScanCallback {
	private BluetoothManager manager;

	BluetoothManager$7(BluetoothManager manager) {
		this.manager = manager;
	}

	/**
	 * Signal strength is dropped. Only the device and record are forwarded.
	 */
	public final void onLeScan(BluetoothDevice bluetoothDevice,
			int rssi, byte[] scanRecord) {
		this.manager.onDeviceScanned(bluetoothDevice, scanRecord);
	}
}
