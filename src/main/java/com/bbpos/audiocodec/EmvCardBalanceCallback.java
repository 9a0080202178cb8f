/*
 * Runnable that carries a success flag and a TLV string, both fixed at construction, to the static
 * listener's onReturnEmvCardBalance when run.
 */
package com.bbpos.audiocodec;

final class EmvCardBalanceCallback implements Runnable {
    private final boolean isSuccess;
    private final String tlv;

    EmvCardBalanceCallback(EmvSwipeController controller, boolean isSuccess, String tlv) {
        this.isSuccess = isSuccess;
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvCardBalance(isSuccess, tlv);
    }
}
