package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DataPacket;

/**
 * Sends the stored amount block as command 122; the device's normal completion of 122 makes
 * onCommandReceived report onWaitingForCard(SWIPE_OR_INSERT).
 */
final class SetAmountTask implements Runnable {
    private final EmvSwipeController owner;

    SetAmountTask(EmvSwipeController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.sendCommand(new DataPacket((byte) 122, EmvSwipeController.buildAuthData()))) {
            owner.onError(Error.DEVICE_BUSY, "");
        }
    }
}
