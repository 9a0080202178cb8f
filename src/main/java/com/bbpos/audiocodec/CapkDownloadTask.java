package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class CapkDownloadTask implements Runnable {
    private final EmvSwipeController owner;

    CapkDownloadTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.getCAPKList();
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
