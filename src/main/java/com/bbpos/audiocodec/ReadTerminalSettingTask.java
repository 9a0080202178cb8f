package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class ReadTerminalSettingTask implements Runnable {
    private final EmvSwipeController owner;
    private final String data;

    ReadTerminalSettingTask(EmvSwipeController owner, String data, int length) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.readTerminalSetting(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
