/*
 * Requests one extra tag from the reader, through the device controller in SDK mode or otherwise
 * as a raw command packet.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Sends extraTags[pendingCount] the way CommandSendTask sends an AID entry, then counts it, so
 * sendNextTagOrFinish moves on to the next one.
 */
final class ExtraTagRequestTask implements Runnable {
    private final EmvSwipeController owner;

    ExtraTagRequestTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // pendingCount must index into extraTags here. It is incremented before any send or early
        // return, so even a skipped send advances to the next tag.
        String tags = EmvSwipeController.extraTags[EmvSwipeController.pendingCount];
        byte[] tag = HexUtil.toBytes(tags);
        EmvSwipeController.pendingCount++;
        if (EmvSwipeController.sdkMode) {
            // The tag string becomes the only key of the request table, with an empty value.
            EmvSwipeController.deviceController.readTags(new Hashtable<String, String>(Collections.singletonMap(tags, "")));
            return;
        }
        // When ensureKsn returns false, nothing is sent.
        if (!owner.ensureKsn()) {
            return;
        }
        EmvSwipeController.responseHandler.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SdkSettings.commandHeader);
        out.write(33);
        out.write(255);
        out.write(0);
        out.write(0);
        // The tag length goes out as two big-endian bytes; for a 2-byte tag that is 0 and then 2.
        out.write(tag.length >> 8 & 0xff);
        out.write(tag.length & 0xff);
        out.write(tag, 0, tag.length);
        if (!owner.sendCommand(new DataPacket((byte) 118, out.toByteArray()))) {
            owner.onError(Error.DEVICE_BUSY, "");
        }
    }
}
