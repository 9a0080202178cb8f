/*
 * Runnable that passes the Hashtable reference it holds, not a copy, to the static listener's
 * onDeviceAttributes when run.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

final class DeviceInfoCallback implements Runnable {
    private final Hashtable table;

    DeviceInfoCallback(EmvSwipeController controller, Hashtable table) {
        this.table = table;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onDeviceAttributes(table);
    }
}
