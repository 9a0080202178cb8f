/*
 * Runnable that hands a captured TLV string to the static listener's onReturnEmvReport when run.
 */
package com.bbpos.audiocodec;

final class EmvReportCallback implements Runnable {
    private final String tlv;

    EmvReportCallback(EmvSwipeController controller, String tlv) {
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnEmvReport(tlv);
    }
}
