package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;

import java.util.Hashtable;

final class SendApduTask implements Runnable {
    private final EmvSwipeController owner;
    private final String apdu;

    SendApduTask(EmvSwipeController owner, String apdu) {
        this.owner = owner;
        this.apdu = apdu;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("apdu", apdu);
            EmvSwipeController.deviceController.sendApdu(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
