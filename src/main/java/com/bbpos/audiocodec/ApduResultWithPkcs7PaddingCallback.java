/*
 * Holds a success flag and APDU text and, when run, reports them through the listener's
 * onCommandResult rather than onApduResponse.
 */
package com.bbpos.audiocodec;

final class ApduResultWithPkcs7PaddingCallback implements Runnable {
    private final boolean isSuccess;
    private final String apdu;

    ApduResultWithPkcs7PaddingCallback(EmvSwipeController controller, boolean isSuccess, String apdu) {
        this.isSuccess = isSuccess;
        this.apdu = apdu;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onCommandResult(isSuccess, apdu);
    }
}
