/*
 * Runnable that passes a list to the listener's onTlvItems; the same list object is handed on.
 */
package com.bbpos.audiocodec;

import java.util.List;

final class CapkListCallback implements Runnable {
    private final List list;

    CapkListCallback(EmvSwipeController controller, List list) {
        this.list = list;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onTlvItems(list);
    }
}
