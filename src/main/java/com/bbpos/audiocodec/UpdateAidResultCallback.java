/*
 * A Runnable that passes its table, as given, to the listener's onKeyInfoData when run.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

final class UpdateAidResultCallback implements Runnable {
    private final Hashtable table;

    UpdateAidResultCallback(EmvSwipeController controller, Hashtable table) {
        this.table = table;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onKeyInfoData(table);
    }
}
