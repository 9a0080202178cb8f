package com.bbpos.bbdevice001;

/**
 * Marks the end of one sendRawBytes() call: SendRawBytesTask sets done after the codec took the
 * bytes, and the waiting caller polls it.
 */
final class SendCompletion {

    /** The bridge whose send this marks. */
    final DeviceBridge controller;
    volatile boolean done = false;

    SendCompletion(DeviceBridge controller) {
        this.controller = controller;
    }
}
