package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * BER-TLV on hex strings. The work is DeviceDataConverter's; this is the name the controller uses.
 */
final class TlvDecoder {
    private TlvDecoder() {
    }

    /**
     * Every tag in upper and lower case, plus the named keys (maskedPAN, track2Equivalent, ...).
     */
    @SuppressWarnings("unchecked")
    static Hashtable<String, String> decode(String tlv) {
        return DeviceDataConverter.parseTags(tlv);
    }

    /**
     * Top-level tags in upper case mapped to their upper-case values.
     */
    @SuppressWarnings("unchecked")
    static Hashtable<String, String> parse(String tlv) {
        return DeviceDataConverter.parseUpperTags(tlv);
    }

    static String encodeLength(int length) {
        return DeviceDataConverter.encodeTlvLength(length);
    }
}
