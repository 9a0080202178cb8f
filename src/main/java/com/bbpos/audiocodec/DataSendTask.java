package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.HexUtil;

import java.io.ByteArrayOutputStream;

final class DataSendTask implements Runnable
{
	private EmvSwipeController owner;
    private final byte[] payload;
    

    DataSendTask(EmvSwipeController audiodevicecontroller, byte abyte0[])
    {
        owner = audiodevicecontroller;
        payload = abyte0;
    }

    /**
     * In SDK mode the data (an APDU, as the reader takes raw data) goes through deviceController's
     * APDU call, whose answer ends it as on the tone route (EmvSwipeController.rawData). Otherwise
     * it sends nothing unless ensureKsn passes. While auto config is active, no command is sent; a
     * pending config is finished and the queue is emptied.
     */
    public final void run()
    {
        if(EmvSwipeController.sdkMode)
        {
            EmvSwipeController.rawData = true;
            new SendApduTask(owner, HexUtil.toHexString(payload)).run();
            return;
        }
        if(!owner.ensureKsn())
            return;
        if(EmvSwipeController.autoConfigActive)
        {
            if(SdkSettings.configPending)
            {
                EmvSwipeController.commandQueue.clear();
                SdkSettings.finishConfig();
            }
            return;
        }
        EmvSwipeController.responseHandler.reset();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        bytearrayoutputstream.write(SdkSettings.commandHeader);
        bytearrayoutputstream.write(payload, 0, payload.length);
        // The command is the header plus the payload. A refused send is reported as DEVICE_BUSY.
        if(!owner.sendCommand(new DataPacket((byte)74, bytearrayoutputstream.toByteArray())))
            owner.onError(Error.DEVICE_BUSY, "");
    }
}
