package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class ReadAppTask implements Runnable {
    private final EmvSwipeController owner;
    private final int index;

    ReadAppTask(EmvSwipeController owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.selectApplication(index);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
