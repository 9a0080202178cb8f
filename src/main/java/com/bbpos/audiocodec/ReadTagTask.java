package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class ReadTagTask implements Runnable {
    private final EmvSwipeController owner;
    private final String tag;

    ReadTagTask(EmvSwipeController owner, String tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.readTerminalSetting(tag);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
