package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DataPacket;

/**
 * Sends one chunk of the reversal data as command 104 and moves batchIndex on; the device's
 * completion of 104 makes onCommandReceived send the next chunk.
 */
final class ReversalChunkTask implements Runnable {
    private final EmvSwipeController owner;
    private final byte[] chunk;

    ReversalChunkTask(EmvSwipeController owner, byte[] chunk, int length) {
        this.owner = owner;
        this.chunk = chunk;
    }

    @Override
    public final void run() {
        EmvSwipeController.batchIndex++;
        if (!owner.sendCommand(new DataPacket((byte) 104, chunk))) {
            owner.onError(Error.DEVICE_BUSY, "");
        }
    }
}
