/*
 * Runnable delivering a VAS result and its string-keyed detail table to the static listener's
 * onReturnVasResult, passing the table reference unchanged.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class VasResultNotifier implements Runnable {
	private final BBDeviceController.VASResult result;
	private final Hashtable results;

	VasResultNotifier(BBDeviceController controller,
			BBDeviceController.VASResult result,
			Hashtable<String, Object> results) {
		this.result = result;
		this.results = results;
	}

	public final void run() {
		BBDeviceController.listener.onReturnVasResult(
				this.result, this.results);
	}
}
