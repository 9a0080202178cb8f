package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Reads TLV hex text (the form encodeHashtable() writes) into a table of tag to value, and hands
 * the records that the built-in reader of a WisePOS1 sends to the bridge.
 */
final class HashtableParser {

    private final DeviceBridge controller;

    HashtableParser(DeviceBridge controller) {
        this.controller = controller;
    }

    /**
     * A record read by AudioLink: its tags go to the listener as track data.
     */
    void onData(String tlv) {
        controller.notifyCommand(parse(tlv));
    }

    /**
     * "9F0206000000001000" gives {9F02=000000001000}. Tags follow BER (a first byte ending in
     * 1F continues), lengths too (81 and 82 prefixes). Parsing stops at the first malformed item;
     * what was read before it is kept.
     */
    static Hashtable<String, String> parse(String data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        byte[] bytes = DataEncoder.decode(data);
        if (bytes == null) {
            return table;
        }
        int i = 0;
        while (i < bytes.length) {
            int tagEnd = i + tagLength(bytes, i);
            if (tagEnd >= bytes.length) {
                break;
            }
            int valueStart = tagEnd + 1;
            int length = bytes[tagEnd] & 0xFF;
            if (length > 0x80) {
                valueStart += length & 0x7F;
                length = 0;
                for (int k = tagEnd + 1; k < valueStart && k < bytes.length; k++) {
                    length = (length << 8) | (bytes[k] & 0xFF);
                }
            }
            if (length < 0 || length > bytes.length - valueStart) {
                break;
            }
            table.put(data.substring(i * 2, tagEnd * 2).toUpperCase(Locale.ENGLISH),
                    data.substring(valueStart * 2, (valueStart + length) * 2).toUpperCase(Locale.ENGLISH));
            i = valueStart + length;
        }
        return table;
    }

    private static int tagLength(byte[] bytes, int start) {
        int i = start;
        if ((bytes[i++] & 0x1F) == 0x1F) {
            while (i < bytes.length && (bytes[i] & 0x80) != 0) {
                i++;
            }
            i++;
        }
        return i - start;
    }
}
