/*
 * Runnable that asks the reader for the value of the one tag selected by
 * EmvSwipeController.tagIndex in tagNames. In SDK mode it only hands that name to
 * deviceController.readTags. Otherwise it frames the tag bytes after the shared command header and
 * sends them as a DataPacket through the owning controller.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DataPacket;
import com.bbpos.bbdevice.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Hashtable;

final class CommandSendTask implements Runnable
{
    private EmvSwipeController owner;

    CommandSendTask(EmvSwipeController audiodevicecontroller)
    {
        owner = audiodevicecontroller;
    }

    public final void run()
    {
        // In sdkMode the entry's tags are read through deviceController (its answer reaches
        // DeviceEventForwarder.onReturnEmvTagData), and no command is built.
        if(EmvSwipeController.sdkMode)
        {
            EmvSwipeController.deviceController.readTags(new Hashtable<String, String>(
                    Collections.singletonMap(EmvSwipeController.tagNames[EmvSwipeController.tagIndex], "")));
            return;
        }
        // When ensureKsn fails, the task ends without sending anything or raising an error here.
        if(!owner.ensureKsn())
            return;
        EmvSwipeController.responseHandler.reset();
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = HexUtil.hexToBytes(EmvSwipeController.tagNames[EmvSwipeController.tagIndex]);
        // header, fixed fields, then the tag list prefixed with its two-byte length
        bytearrayoutputstream.write(SdkSettings.commandHeader);
        bytearrayoutputstream.write(33);
        bytearrayoutputstream.write(255);
        bytearrayoutputstream.write(0);
        bytearrayoutputstream.write(0);
        // The tag length goes out big-endian in two bytes: a four-hex-digit tag name becomes two
        // bytes, written as 0x00 then 0x02.
        bytearrayoutputstream.write(abyte0.length >> 8 & 0xff);
        bytearrayoutputstream.write(abyte0.length & 0xff);
        bytearrayoutputstream.write(abyte0, 0, abyte0.length);
        // A refused send is reported as DEVICE_BUSY with an empty message.
        if(!owner.sendCommand(new DataPacket((byte)118, bytearrayoutputstream.toByteArray())))
            owner.onError(Error.DEVICE_BUSY, "");
    }
}
