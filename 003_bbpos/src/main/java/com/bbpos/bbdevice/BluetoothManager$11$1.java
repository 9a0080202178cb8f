package com.bbpos.bbdevice;

final class BluetoothManager$11$1 implements Runnable {
	private BluetoothManager$11 callback;

	BluetoothManager$11$1(BluetoothManager$11 callback) {
		this.callback = callback;
	}

	/**
	 * Runs on its own thread, started after a receive error.
	 */
	public final void run() {
		this.callback.manager.closeConnection();
	}
}
