package com.bbpos.bbdevice;

final class BluetoothManager$2 implements Runnable {
	private BluetoothManager manager;

	BluetoothManager$2(BluetoothManager manager) {
		this.manager = manager;
	}

	/**
	 * After 1 s, resends the setup command if still initializing. After 4 s more (5 s total),
	 * gives up, reports an error and clears the device.
	 */
	public final void run() {
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
		if (this.manager.initializing)
			BluetoothManager.access$6800(this.manager, HexUtils.hexStringToBytes("5507003F0000000101B8"));
		try {
			Thread.sleep(4000L);
		} catch (Exception e) {
		}
		if (this.manager.initializing) {
			BluetoothManager.access$100(this.manager, "[initialize] Initialization take too long. Stop");
			BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
			this.manager.notifyEvent(BluetoothManager.NotifyID.NotifyOnError);
			this.manager.connectedDevice = null;
		}
	}
}
