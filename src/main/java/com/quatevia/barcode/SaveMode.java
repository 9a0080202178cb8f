package com.quatevia.barcode;

/**
 * Whether decoded frames are saved; DecoderLibrary starts with NOTSAVE.
 */
public enum SaveMode {
    NOTSAVE
}
