package com.bbpos.bbdevice;

/**
 * The one-byte check value that ends each packet: all bytes XORed together.
 */
public final class Checksum {
    private Checksum() {
    }

    public static byte calculate(byte[] data) {
        byte value = 0;
        for (byte b : data) {
            value ^= b;
        }
        return value;
    }

    static byte cal(byte[] data) {
        return calculate(data);
    }
}
