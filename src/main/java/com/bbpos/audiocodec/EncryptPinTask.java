package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

import java.util.Hashtable;

final class EncryptPinTask implements Runnable {
    private final EmvSwipeController owner;
    private final Hashtable data;

    EncryptPinTask(EmvSwipeController owner, Hashtable data, String pan, String pin, int panLength, int pinLength) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            EmvSwipeController.deviceController.encryptPin(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
