/*
 * A Runnable carrying an EMV start result and a ksn string, both passed unchanged to the
 * listener's onReturnStartEmvResult when run.
 */
package com.bbpos.audiocodec;

import com.bbpos.audiocodec.OtaSupport.EmvResult;

final class StartEmvResultCallback implements Runnable {
    private final EmvResult result;
    private final String ksn;

    StartEmvResultCallback(EmvSwipeController controller, EmvResult result, String ksn) {
        this.result = result;
        this.ksn = ksn;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onReturnStartEmvResult(result, ksn);
    }
}
