package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

import java.util.Hashtable;

final class PowerOnCardTask implements Runnable {
    private final EmvSwipeController owner;

    PowerOnCardTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.powerOnIcc(new Hashtable<String, Object>());
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
