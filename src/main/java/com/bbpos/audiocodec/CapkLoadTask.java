package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice001.DeviceBridge;

import java.util.Hashtable;

final class CapkLoadTask implements Runnable {
    private final EmvSwipeController owner;
    private final CardConfig config;

    CapkLoadTask(EmvSwipeController owner, CardConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            // the CAPK's fields as TLV, under the tags of a CAPK update (location, RID, index,
            // exponent, size, modulus, checksum)
            Hashtable<String, String> tlv = new Hashtable<String, String>();
            tlv.put("DF824A", config.typeCode);
            tlv.put("DF824B", config.serialNumber);
            tlv.put("9F22", config.mode);
            tlv.put("DF824D", config.keyInfo);
            tlv.put("DF8250", config.code);
            tlv.put("DF824E", config.extra);
            tlv.put("DF824F", config.hashValue);
            EmvSwipeController.deviceController.updateCapk(DeviceBridge.encodeHashtable(tlv));
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
