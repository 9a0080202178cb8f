/*
 * Runnable that hands a TLV string of batch data to the listener's onReturnBatchData.
 */
package com.bbpos.audiocodec;

final class BatchDataCallback implements Runnable {
    private final String tlv;

    BatchDataCallback(EmvSwipeController controller, String tlv) {
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnBatchData(tlv);
    }
}
