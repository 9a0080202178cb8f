/*
 * Runnable that hands a captured array of strings to the static listener's
 * onReturnEmvTransactionLog when run.
 */
package com.bbpos.audiocodec;

final class EmvTransactionLogCallback implements Runnable {
    private final String[] list;

    EmvTransactionLogCallback(EmvSwipeController controller, String[] list) {
        this.list = list;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvTransactionLog(list);
    }
}
