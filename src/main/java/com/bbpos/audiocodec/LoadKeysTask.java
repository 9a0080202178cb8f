package com.bbpos.audiocodec;

import com.bbpos.audiocodec.OtaSupport.KeyLoadType;
import com.bbpos.bbdevice.BBDeviceController.Error;

final class LoadKeysTask implements Runnable {
    private final EmvSwipeController owner;

    LoadKeysTask(EmvSwipeController owner, KeyLoadType keyLoadType) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
