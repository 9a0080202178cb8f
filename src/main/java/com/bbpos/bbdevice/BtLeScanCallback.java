/*
 * Receives results from the platform's BLE scanner and passes each one, whether delivered singly
 * or in a batch, to the manager's onDeviceScanned as the device plus its raw advertisement bytes;
 * scan failures are dropped.
 */
package com.bbpos.bbdevice;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.List;

final class BtLeScanCallback extends ScanCallback {
	private BluetoothManager manager;

	BtLeScanCallback(BluetoothManager manager) {
		this.manager = manager;
	}

	/**
	 * Batch and single results are forwarded the same way.
	 */
	public final void onBatchScanResults(List<ScanResult> results) {
		Iterator<ScanResult> iterator = results.iterator();
		while (iterator.hasNext()) {
			ScanResult result = iterator.next();
			this.manager.onDeviceScanned(result.getDevice(),
					result.getScanRecord().getBytes());
		}
	}

	/**
	 * Scan failures are not reported.
	 */
	public final void onScanFailed(int errorCode) {
	}

	/**
	 * The callback type is not checked, so every kind of single report is forwarded alike.
	 */
	public final void onScanResult(int callbackType, ScanResult result) {
		this.manager.onDeviceScanned(result.getDevice(), result
				.getScanRecord().getBytes());
	}
}
