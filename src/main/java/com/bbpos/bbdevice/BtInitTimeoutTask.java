package com.bbpos.bbdevice;

final class BtInitTimeoutTask implements Runnable {
	private BluetoothManager manager;
	/** The link it watches, known by its receive thread: a later link of the manager is not its to stop. */
	private final Thread link;

	BtInitTimeoutTask(BluetoothManager manager) {
		this.manager = manager;
		this.link = manager.receiveThread;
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
		if (this.manager.initializing && this.manager.receiveThread == link)
			this.manager.sendCommand(HexUtil.hexStringToBytes("5507003F0000000101B8"));
		try {
			Thread.sleep(4000L);
		} catch (Exception e) {
		}
		if (this.manager.initializing && this.manager.receiveThread == link) {
			this.manager.log("[initialize] Initialization take too long. Stop");
			this.manager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
			this.manager.notifyEvent(BluetoothManager.NotifyID.NotifyOnError);
			this.manager.connectedDevice = null;
		}
	}
}
