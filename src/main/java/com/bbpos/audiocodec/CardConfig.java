package com.bbpos.audiocodec;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A CAPK record as the audio-jack controller carries it (com.bbpos.bbdevice.CAPK under other
 * field names): typeCode = location, serialNumber = RID, mode = index, keyInfo = exponent,
 * extra = modulus, code = size, hashValue = checksum, all hex text. Also parses BER-TLV text.
 */
public final class CardConfig {
	public String hashValue;
	public String keyInfo;
	public String mode;
	public String typeCode;
	public String extra;
	public String serialNumber;
	public String code;

	/**
	 * Top-level TLVs of the hex text, tag to value, both upper case. Text that is not well-formed
	 * TLV gives an empty table.
	 */
	public static Hashtable parseTlvValues(String tlv) {
		Hashtable result = new Hashtable();
		if (!parse(tlv, result, false)) {
			result.clear();
		}
		return result;
	}

	/**
	 * Like parseTlvValues, but the TLVs inside constructed tags are added too.
	 */
	public static Hashtable parseTlv(String tlv) {
		Hashtable result = new Hashtable();
		if (!parse(tlv, result, true)) {
			result.clear();
		}
		return result;
	}

	private static boolean parse(String hex, Hashtable result, boolean nested) {
		String text = hex.toUpperCase(Locale.ENGLISH);
		int pos = 0;
		while (pos < text.length()) {
			int tagStart = pos;
			if (pos + 2 > text.length()) {
				return false;
			}
			int first = Integer.parseInt(text.substring(pos, pos + 2), 16);
			pos += 2;
			// A first byte with the low five bits set is followed by tag bytes up to the first one
			// without bit 0x80.
			if ((first & 0x1F) == 0x1F) {
				int b;
				do {
					if (pos + 2 > text.length()) {
						return false;
					}
					b = Integer.parseInt(text.substring(pos, pos + 2), 16);
					pos += 2;
				} while ((b & 0x80) != 0);
			}
			String tag = text.substring(tagStart, pos);
			if (pos + 2 > text.length()) {
				return false;
			}
			int length = Integer.parseInt(text.substring(pos, pos + 2), 16);
			pos += 2;
			// 0x81 and 0x82 announce one or two length bytes.
			if (length == 0x81 || length == 0x82) {
				int count = length - 0x80;
				if (pos + count * 2 > text.length()) {
					return false;
				}
				length = Integer.parseInt(text.substring(pos, pos + count * 2), 16);
				pos += count * 2;
			} else if (length > 0x7F) {
				return false;
			}
			if (pos + length * 2 > text.length()) {
				return false;
			}
			String value = text.substring(pos, pos + length * 2);
			pos += length * 2;
			result.put(tag, value);
			if (nested && (first & 0x20) != 0 && !parse(value, result, true)) {
				return false;
			}
		}
		return true;
	}
}
