package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;

import java.util.Hashtable;

final class StartCardCheckTask implements Runnable {
    private final EmvSwipeController owner;

    StartCardCheckTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            // a swipe is a card check with the SWIPE mode only, as over Bluetooth
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("checkCardMode", CheckCardModeInput.SWIPE);
            EmvSwipeController.deviceController.checkCard(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
