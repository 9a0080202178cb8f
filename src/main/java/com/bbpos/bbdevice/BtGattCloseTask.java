/*
 * Calls the manager's disconnect() on its own thread, after BtGattCallback fails to handle
 * incoming bytes.
 */
package com.bbpos.bbdevice;

final class BtGattCloseTask implements Runnable {
	private BtGattCallback callback;

	BtGattCloseTask(BtGattCallback callback) {
		this.callback = callback;
	}

	public final void run() {
		this.callback.manager.disconnect();
	}
}
