/*
 * Runnable that hands an NFC data exchange success flag and its string-keyed result table to the
 * static listener when run.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class NfcExchangeResultNotifier implements Runnable {
	private final boolean success;
	private final Hashtable results;

	NfcExchangeResultNotifier(BBDeviceController controller, boolean success,
			Hashtable<String, Object> results) {
		this.success = success;
		this.results = results;
	}

	public final void run() {
		BBDeviceController.listener.onReturnNfcDataExchangeResult(this.success, this.results);
	}
}
