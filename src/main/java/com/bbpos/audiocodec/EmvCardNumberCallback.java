/*
 * Runnable that passes a success flag and a card number string, captured when built, to the static
 * listener's onReturnEmvCardNumber when run.
 */
package com.bbpos.audiocodec;

final class EmvCardNumberCallback implements Runnable {
    private final boolean isSuccess;
    private final String cardNumber;

    EmvCardNumberCallback(EmvSwipeController controller, boolean isSuccess, String cardNumber) {
        this.isSuccess = isSuccess;
        this.cardNumber = cardNumber;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvCardNumber(isSuccess, cardNumber);
    }
}
