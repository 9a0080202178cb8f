package com.bbpos.bbdevice;

import java.util.Arrays;

/**
 * Holds the controller last created and builds the data packet frame: command, flag, big-endian
 * payload length, payload, checksum over all bytes before it.
 */
final class ControllerHolder {
    static BBDeviceController controller;

    private ControllerHolder() {
    }

    static byte[] serializePlain(byte command, byte flag, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[length + 5];
        frame[0] = command;
        frame[1] = flag;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, frame, 4, length);
        }
        frame[length + 4] = Checksum.calculate(Arrays.copyOf(frame, length + 4));
        return frame;
    }

    /**
     * The same frame with the payload and its checksum encrypted under the session key and bit
     * 0x40 set in the flag.
     */
    static byte[] serializeEncrypted(byte command, byte flag, byte[] data) {
        byte[] plain = data == null ? new byte[0] : data;
        byte[] withChecksum = Arrays.copyOf(plain, plain.length + 1);
        withChecksum[plain.length] = Checksum.calculate(plain);
        return serializePlain(command, (byte) (flag | 0x40), PacketCipher.encrypt(withChecksum, DataPacket.encryptionKey));
    }
}
