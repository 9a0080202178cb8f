package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.HexUtil;

import java.util.Hashtable;

/**
 * Hands one 240-byte chunk of batchData to the device for encryption and moves batchIndex on.
 * In SDK mode the options go along under their own keys and the chunk under "data".
 */
final class BatchChunkTask implements Runnable {
    private final EmvSwipeController owner;
    private final Hashtable config;
    private final byte[] chunk;

    BatchChunkTask(EmvSwipeController owner, Hashtable config, byte[] chunk, int length) {
        this.owner = owner;
        this.config = config;
        this.chunk = chunk;
    }

    @Override
    public final void run() {
        if (EmvSwipeController.sdkMode) {
            Hashtable data = new Hashtable();
            if (config != null) {
                data.putAll(config);
            }
            data.put("data", HexUtil.toHexString(chunk));
            EmvSwipeController.batchIndex++;
            EmvSwipeController.deviceController.encryptData(data);
            return;
        }
        // No audio-jack command for this is known, so outside SDK mode it is refused the way
        // isDeviceReady refuses.
        owner.onError(Error.CMD_NOT_AVAILABLE, "");
    }
}
