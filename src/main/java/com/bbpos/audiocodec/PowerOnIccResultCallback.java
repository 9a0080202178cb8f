/*
 * Runnable that forwards a success flag, KSN and ATR strings, and an ATR length to the static
 * listener's onSignatureData; atrLength is passed as given, not derived from atr.
 */
package com.bbpos.audiocodec;

final class PowerOnIccResultCallback implements Runnable {
    private final boolean isSuccess;
    private final String ksn;
    private final String atr;
    private final int atrLength;

    PowerOnIccResultCallback(EmvSwipeController controller, boolean isSuccess, String ksn, String atr, int atrLength) {
        this.isSuccess = isSuccess;
        this.ksn = ksn;
        this.atr = atr;
        this.atrLength = atrLength;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onSignatureData(isSuccess, ksn, atr, atrLength);
    }
}
