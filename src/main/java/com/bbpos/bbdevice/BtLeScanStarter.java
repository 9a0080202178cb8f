/*
 * Starts a Bluetooth LE device scan for the manager and blocks while doing so. It enables the
 * adapter if needed, waits a second, clears the list of scanned devices, starts the scan and then
 * starts a timer thread built from scanTimeout.
 */
package com.bbpos.bbdevice;

import android.os.Build;

import java.util.ArrayList;

final class BtLeScanStarter implements Runnable {
	private BluetoothManager manager;
	private final String[] nameFilters;
	private final int scanTimeout;

	BtLeScanStarter(BluetoothManager manager,
			String[] nameFilters, int scanTimeout) {
		this.manager = manager;
		this.nameFilters = nameFilters;
		this.scanTimeout = scanTimeout;
	}

	public final void run() {
		this.manager.setState(2);
		this.manager.nameFilters = this.nameFilters;
		// After enable(), the adapter is checked every 100 ms with no upper limit until it reports
		// enabled.
		if (!this.manager.bluetoothAdapter.isEnabled()) {
			this.manager.bluetoothAdapter.enable();
			while (!this.manager.bluetoothAdapter.isEnabled())
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
		}
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
		this.manager.scannedDevices = new ArrayList<>();
		// The newer scanner, with its filters and settings, is used from API 21 when useLeScanner
		// is set; otherwise the older startLeScan is used.
		if ((Build.VERSION.SDK_INT >= 21) && (this.manager.useLeScanner)) {
			this.manager.leScanner = this.manager.bluetoothAdapter.getBluetoothLeScanner();
			this.manager.leScanner.startScan(this.manager.scanFilters, this.manager.scanSettings, this.manager.scanCallback);
		} else {
			this.manager.bluetoothAdapter.startLeScan(this.manager.leScanCallback);
		}
		this.manager.scanTimer = this.manager.new ScanTimerThread(this.scanTimeout);
		this.manager.scanTimer.start();
	}
}
