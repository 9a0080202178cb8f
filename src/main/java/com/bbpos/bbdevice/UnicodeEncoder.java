package com.bbpos.bbdevice;

import java.text.Normalizer;

/**
 * Prepares text for the printer's unicode command (0x1C 0x55, two bytes per char): letters with
 * combining marks are composed, so each prints as one glyph.
 */
final class UnicodeEncoder {

    private UnicodeEncoder() {
    }

    static String encode(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }
}
