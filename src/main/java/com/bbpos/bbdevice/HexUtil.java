package com.bbpos.bbdevice;

import java.util.Locale;

/**
 * Hex string and byte conversions used across the SDK. The several byte-array names are the same
 * conversion under the names its callers use.
 */
public final class HexUtil {
    private HexUtil() {
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}. Each pair of hex digits is one byte.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] toBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexToByteArray(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return hexToBytes(hex);
    }

    /**
     * Upper-case digits, two per byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        return String.format(Locale.ENGLISH, "%02X", b & 0xFF);
    }
}
