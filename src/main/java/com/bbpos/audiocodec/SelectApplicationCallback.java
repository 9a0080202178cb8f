/*
 * A Runnable holding a list that it passes as given to the listener's onDataList; the listener is
 * read only when it runs.
 */
package com.bbpos.audiocodec;

import java.util.ArrayList;

final class SelectApplicationCallback implements Runnable {
    private final ArrayList list;

    SelectApplicationCallback(EmvSwipeController controller, ArrayList list) {
        this.list = list;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onDataList(list);
    }
}
