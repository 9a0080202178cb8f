/*
 * Runnable that delivers a card-check outcome, a CardCheckStatus and its decoded-data table, to
 * the listener's onCheckCardResult.
 */
package com.bbpos.audiocodec;

import com.bbpos.audiocodec.OtaSupport.CardCheckStatus;
import java.util.Hashtable;

final class CheckCardResultCallback implements Runnable {
    private final CardCheckStatus card;
    private final Hashtable decodeData;

    CheckCardResultCallback(EmvSwipeController controller, CardCheckStatus card, Hashtable decodeData) {
        this.card = card;
        this.decodeData = decodeData;
    }

    @Override
    public final void run() {
        // The table reaches the listener as the same object this task was given.
        EmvSwipeController.listener.onCheckCardResult(card, decodeData);
    }
}
