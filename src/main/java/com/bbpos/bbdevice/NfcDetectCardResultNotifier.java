/*
 * Carries an NFC card detection result and its string-keyed detail table to the listener's
 * onReturnNfcDetectCardResult, passing the same table reference through.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class NfcDetectCardResultNotifier implements Runnable {
	private final BBDeviceController.NfcDetectCardResult result;
	private final Hashtable results;

	NfcDetectCardResultNotifier(BBDeviceController controller,
			BBDeviceController.NfcDetectCardResult result,
			Hashtable<String, Object> results) {
		this.result = result;
		this.results = results;
	}

	public final void run() {
		BBDeviceController.listener.onReturnNfcDetectCardResult(
				this.result, this.results);
	}
}
