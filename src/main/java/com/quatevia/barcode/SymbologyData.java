package com.quatevia.barcode;

/**
 * One barcode read by the decode engine: its raw data bytes and the same data as text.
 */
public class SymbologyData {

    private final byte[] bytes;
    private final String data;

    public SymbologyData(byte[] bytes, String data) {
        this.bytes = bytes;
        this.data = data;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Number of raw data bytes; 0 when there are none.
     */
    public int getByteCount() {
        return bytes == null ? 0 : bytes.length;
    }

    public String getData() {
        return data;
    }
}
