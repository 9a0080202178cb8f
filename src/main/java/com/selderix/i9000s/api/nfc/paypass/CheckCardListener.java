/*
 * Callbacks for a card search: card found, timeout, cancellation or error.
 */
package com.selderix.i9000s.api.nfc.paypass;

public interface CheckCardListener {

	void onFindRFCard();

	void onTimeout();

	void onCanceled();

	void onError(int code, String message);
}
