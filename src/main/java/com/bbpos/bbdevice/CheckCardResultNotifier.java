/*
 * Delivers a check-card result and its data table to BBDeviceController.listener. For
 * INSERTED_CARD and MSR, the running thread first sleeps 100 ms. Every other result is delivered
 * at once, and an interrupted sleep is ignored.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

final class CheckCardResultNotifier
implements Runnable {
    private final BBDeviceController.CheckCardResult checkResult;
    private final Hashtable resultData;

    CheckCardResultNotifier(BBDeviceController controller, BBDeviceController.CheckCardResult checkResult, Hashtable resultData) {
        this.checkResult = checkResult;
        this.resultData = resultData;
    }

    @Override
    public final void run() {
        if (this.checkResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {
            }
        } else if (this.checkResult == BBDeviceController.CheckCardResult.MSR) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
        }
        BBDeviceController.listener.onReturnCheckCardResult(this.checkResult, this.resultData);
    }
}
