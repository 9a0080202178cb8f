/*
 * Holds an APDU result (success flag, APDU text, length) and, when run, passes it unchanged to the
 * listener's onApduResponse.
 */
package com.bbpos.audiocodec;

final class ApduResultCallback implements Runnable {
    private final boolean isSuccess;
    private final String apdu;
    private final int apduLength;

    ApduResultCallback(EmvSwipeController controller, boolean isSuccess, String apdu, int apduLength) {
        this.isSuccess = isSuccess;
        this.apdu = apdu;
        this.apduLength = apduLength;
    }

    @Override
    public final void run() {
        // The static listener is read at run time, not when the callback is built.
        EmvSwipeController.listener.onApduResponse(isSuccess, apdu, apduLength);
    }
}
