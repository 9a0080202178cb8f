/*
 * Runnable that delivers a success flag and a TLV string, unchanged and in that order, to the
 * static listener's onReturnEmvCardDataResultAlt when run.
 */
package com.bbpos.audiocodec;

final class EmvCardDataResultAltCallback implements Runnable {
    private final boolean isSuccess;
    private final String tlv;

    EmvCardDataResultAltCallback(EmvSwipeController controller, boolean isSuccess, String tlv) {
        this.isSuccess = isSuccess;
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvCardDataResultAlt(isSuccess, tlv);
    }
}
