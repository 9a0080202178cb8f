package com.bbpos.bbdevice001;

import com.bbpos.audiocodec.AudioCodec;

import java.io.IOException;

/**
 * Plays bytes over the audio jack. The codec is made on first use, on the bridge's thread, and
 * the waiting sendRawBytes() call is released once the codec took the bytes.
 */
final class SendRawBytesTask implements Runnable {

    private DeviceBridge controller;
    private final SendCompletion completion;
    private final byte[] data;

    SendRawBytesTask(DeviceBridge controller, SendCompletion completion, byte[] data) {
        this.controller = controller;
        this.completion = completion;
        this.data = data;
    }

    @Override
    public final void run() {
        if (DeviceBridge.audioCodec == null) {
            DeviceBridge.audioCodec = new AudioCodec(controller.getAppContext());
            BridgeState.running = true;
        }
        // a frame whose link was stopped before its turn came is not played (the reader's answer
        // would reach the next link); the waiting sendRawBytes() still gets its codec
        if (controller.commandRouter.isLinked()) {
            try {
                // the microphone is on before the tones play: the reader may answer at once
                DeviceBridge.audioCodec.getInputStream();
            } catch (IOException e) {
                // a new pipe always connects
            }
            DeviceBridge.audioCodec.send(data);
        }
        completion.done = true;
    }
}
