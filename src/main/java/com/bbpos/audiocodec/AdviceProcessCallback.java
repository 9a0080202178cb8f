/*
 * Carries a TLV string to the current listener's onRequestAdviceProcess when run.
 */
package com.bbpos.audiocodec;

final class AdviceProcessCallback implements Runnable {
    private final String tlv;

    AdviceProcessCallback(EmvSwipeController controller, String tlv) {
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so one swapped in by getInstance gets the call.
        EmvSwipeController.listener.onRequestAdviceProcess(tlv);
    }
}
