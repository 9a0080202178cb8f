package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

final class SendTlvTask implements Runnable {
    private final EmvSwipeController owner;
    private final String tlv;

    SendTlvTask(EmvSwipeController owner, String tlv) {
        this.owner = owner;
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.updateTerminalSetting(tlv);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
