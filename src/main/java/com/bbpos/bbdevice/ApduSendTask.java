/*
 * Sends one block of BBDeviceController.capkData as a 'h' packet. The packet holds the command
 * prefix, the block count, the incremented shared chunkIndex and this block's bytes. When
 * bleConnected is set it reports CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;

final class ApduSendTask
implements Runnable {
    private BBDeviceController controller;
    private final int length;
    private final byte[] data;

    ApduSendTask(BBDeviceController argController, byte[] data, int length) {
        this.controller = argController;
        this.data = data;
        this.length = length;
    }

    @Override
    public final void run() {
        if (BBDeviceController.bleConnected) {
            this.controller.reportError(BBDeviceController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(BBDeviceController.commandPrefix);
        // total number of 240-byte blocks, then the index of this block
        baos.write((int)Math.ceil((double)BBDeviceController.capkData.length / 240.0));
        // chunkIndex is static and is raised before it is written, so a starting value of 0 makes
        // the first block 1.
        BBDeviceController.chunkIndex = BBDeviceController.chunkIndex + 1;
        baos.write(BBDeviceController.chunkIndex);
        baos.write(this.data, 0, this.length);
        // The shared commandBuffer is emptied before this packet goes out.
        BBDeviceController.commandBuffer.clear();
        boolean isMessageSent = this.controller.sendCommand((BaseCommand) new DataPacket((byte) 'h', baos.toByteArray()));
        if (!isMessageSent) {
            this.controller.reportError(BBDeviceController.Error.DEVICE_BUSY, "");
        }
    }
}
