/*
 * A Runnable that hands its APDU string to the listener's onReturnViposExchangeApduResult when
 * run.
 */
package com.bbpos.audiocodec;

final class ViposExchangeApduResultCallback implements Runnable {
    private final String apdu;

    ViposExchangeApduResultCallback(EmvSwipeController controller, String apdu) {
        this.apdu = apdu;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnViposExchangeApduResult(apdu);
    }
}
