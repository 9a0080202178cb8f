package com.dallafen.client;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Turns the data bytes of a barcode into text. Chinese text in barcodes comes as UTF-8 or as GBK:
 * bytes that are valid UTF-8 are read as UTF-8, all others as GBK.
 */
public class ChineseHandle {

	/**
	 * @param unsignedBytes the barcode bytes, each as a value 0..255
	 */
	public static String chineseBarcode(int[] unsignedBytes) {
		byte[] bytes = new byte[unsignedBytes.length];
		for (int i = 0; i < unsignedBytes.length; i++) {
			bytes[i] = (byte) unsignedBytes[i];
		}
		try {
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("GBK"));
		}
	}
}
