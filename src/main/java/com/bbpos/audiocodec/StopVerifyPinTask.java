package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class StopVerifyPinTask implements Runnable {
    private final EmvSwipeController owner;

    StopVerifyPinTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.cancelPinEntry();
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
