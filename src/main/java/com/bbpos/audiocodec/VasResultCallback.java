/*
 * A Runnable carrying a VAS result and its data table, handed together to the listener's
 * onVasResult when run; neither is checked for null.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.VASResult;
import java.util.Hashtable;

final class VasResultCallback implements Runnable {
    private final VASResult result;
    private final Hashtable data;

    VasResultCallback(EmvSwipeController controller, VASResult result, Hashtable data) {
        this.result = result;
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onVasResult(result, data);
    }
}
