package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class PowerOffTask implements Runnable {
    private final EmvSwipeController owner;

    PowerOffTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
