/*
 * Sends one block of BBDeviceController.encryptionData as a 'B' packet. The packet holds the
 * command prefix, the block count for maxBlockSize, the incremented shared chunkIndex and length
 * bytes of data. Unlike ApduSendTask, it neither checks bleConnected nor clears commandBuffer.
 */
package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;

final class OtaPacketSendTask
implements Runnable {
    private BBDeviceController controller;
    private final int length;
    private final byte[] data;
    private final int maxBlockSize;

    OtaPacketSendTask(BBDeviceController argController, int maxBlockSize, byte[] data, int length) {
        this.controller = argController;
        this.maxBlockSize = maxBlockSize;
        this.data = data;
        this.length = length;
    }

    @Override
    public final void run() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(BBDeviceController.commandPrefix);
        // total number of blocks, then the index of this block
        baos.write((int)Math.ceil((double)BBDeviceController.encryptionData.length / (double)this.maxBlockSize));
        // The static counter is raised before use, so a count starting at 0 makes the first block
        // 1.
        BBDeviceController.chunkIndex = BBDeviceController.chunkIndex + 1;
        baos.write(BBDeviceController.chunkIndex);
        baos.write(this.data, 0, this.length);
        boolean isMessageSent = this.controller.sendCommand((BaseCommand) new DataPacket((byte) 'B', baos.toByteArray()));
        if (!isMessageSent) {
            this.controller.reportError(BBDeviceController.Error.DEVICE_BUSY, "");
        }
    }
}
