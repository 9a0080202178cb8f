/*
 * Runnable that hands a captured string array to the static listener's onReturnEmvLoadLog when
 * run.
 */
package com.bbpos.audiocodec;

final class EmvLoadLogCallback implements Runnable {
    private final String[] list;

    EmvLoadLogCallback(EmvSwipeController controller, String[] list) {
        this.list = list;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvLoadLog(list);
    }
}
