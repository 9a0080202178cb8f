package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class VerifyPinTask implements Runnable {
    private final EmvSwipeController owner;
    private final String pin;

    VerifyPinTask(EmvSwipeController owner, String pin) {
        this.owner = owner;
        this.pin = pin;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.sendPinEntryResult(pin);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
