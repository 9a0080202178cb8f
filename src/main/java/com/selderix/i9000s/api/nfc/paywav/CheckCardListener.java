/*
 * Callbacks for a found card, a timeout, a cancellation, or an error code with its message.
 */
package com.selderix.i9000s.api.nfc.paywav;

public interface CheckCardListener {
    void onFindRFCardWav();

    void onTimeoutWav();
    void onCanceledWav();

    void onErrorWav(int code, String message);
}
