package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class UpdateTerminalSettingTask implements Runnable {
    private final EmvSwipeController owner;
    private final String data;

    UpdateTerminalSettingTask(EmvSwipeController owner, String data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.updateTerminalSetting(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
