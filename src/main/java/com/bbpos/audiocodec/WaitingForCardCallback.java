/*
 * A Runnable that hands a check card mode to the listener's onCheckCardMode when run; the mode is
 * fixed when the callback is built.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;

final class WaitingForCardCallback implements Runnable {
    private final CheckCardMode checkCardMode;

    WaitingForCardCallback(EmvSwipeController controller, CheckCardMode checkCardMode) {
        this.checkCardMode = checkCardMode;
    }

    @Override
    public final void run() {
        EmvSwipeController.listener.onCheckCardMode(checkCardMode);
    }
}
