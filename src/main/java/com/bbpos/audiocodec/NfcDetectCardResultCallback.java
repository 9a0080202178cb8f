/*
 * Runnable that forwards a BBDeviceController.NfcDetectCardResult and a Hashtable, both captured
 * at construction, to the static listener's onNfcDetectCard when run, in that argument order.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import java.util.Hashtable;

final class NfcDetectCardResultCallback implements Runnable {
    private final NfcDetectCardResult result;
    private final Hashtable data;

    NfcDetectCardResultCallback(EmvSwipeController controller, NfcDetectCardResult result, Hashtable data) {
        this.result = result;
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onNfcDetectCard(result, data);
    }
}
