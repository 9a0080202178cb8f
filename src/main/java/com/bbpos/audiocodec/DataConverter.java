/*
 * Converts between the controller's public enums and configuration objects and the bridge's input
 * and status types, and checks and hashes hex-encoded card configuration fields. Each enum
 * converter is a switch that maps constants one to one, returning null for null input and for any
 * constant it does not list. The hex helpers hexToBytes and bytesToHex sit under isHexString,
 * splitTlvTags, isValidConfig and computeSha1Hash. The only shared state is the static codeTable,
 * filled once during class initialization. The as* helpers narrow untyped Object values to a
 * String or TransactionType and yield null when the runtime type does not match.
 */
package com.bbpos.audiocodec;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice001.TransactionData;
import com.bbpos.bbdevice001.DeviceBridge.AppTypeInput;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.EmvOptionInput;
import com.bbpos.bbdevice001.DeviceBridge.ErrorInfo;
import com.bbpos.bbdevice001.DeviceBridge.KeyTypeInput;
import com.bbpos.bbdevice001.DeviceBridge.MacAlgorithmInput;
import com.bbpos.bbdevice001.DeviceBridge.PaddingTypeInput;
import com.bbpos.bbdevice001.DeviceBridge.RandomNumberModeInput;
import com.bbpos.bbdevice001.DeviceBridge.ReadModeInput;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;
import com.bbpos.bbdevice001.DeviceBridge.TransactionTypeInput;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class DataConverter {
	// Currency code -> number of decimal places
	protected static final Hashtable codeTable = new Hashtable();

	/**
	 * Decodes two hex characters per byte, accepting upper or lower case. The caller must pass an
	 * even length: with an odd length the charAt(i + 1) call on the last pair runs past the end
	 * and throws StringIndexOutOfBoundsException, not IllegalArgumentException.
	 */
	private static byte[] hexToBytes( String hexString ) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for( int i = 0; i < len; i += 2 ) {
			// Character.digit returns -1 for a non-hex character, so any bad character aborts the
			// whole decode instead of producing a partial array.
			if( Character.digit(hexString.charAt(i), 16) == -1 || Character.digit(hexString.charAt(i + 1), 16) == -1 ) {
				throw new IllegalArgumentException();
			}
			// High nibble shifted left 4 plus low nibble; e.g. "A5" gives (10 << 4) + 5 = 165,
			// which stores as the signed byte -91.
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Returns true only for a non-null, non-empty, even-length string whose every character is a
	 * hex digit. It decides by attempting the decode and treating any exception as false.
	 */
	protected static boolean isHexString( String str ) {
		// The even-length test must come first, because hexToBytes would otherwise read past the
		// end of an odd-length string.
		if( str == null || str.length() == 0 || str.length() % 2 != 0 ) {
			return false;
		}

		try {
			hexToBytes(str);
			return true;
		} catch( Exception e ) {}
		return false;
	}

	/**
	 * Maps the controller's transaction type to the bridge's. Constants absent from the switch
	 * fall to default and return null, the same as a null argument.
	 */
	protected static TransactionTypeInput toTransactionType( BBDeviceController.TransactionType transactionType ) {
		if( transactionType == null ) {
			return null;
		}

		switch( transactionType ) {
			case GOODS:
				return TransactionTypeInput.GOODS;
			case SERVICES:
				return TransactionTypeInput.SERVICES;
			case CASHBACK:
				return TransactionTypeInput.CASHBACK;
			case INQUIRY:
				return TransactionTypeInput.INQUIRY;
			case TRANSFER:
				return TransactionTypeInput.TRANSFER;
			case PAYMENT:
				return TransactionTypeInput.PAYMENT;
			case REFUND:
				return TransactionTypeInput.REFUND;
			default:
				return null;
		}
	}

	/**
	 * Bridge-to-controller direction of the card entry mode; toDeviceCardEntryMode is its exact
	 * inverse over the same eight constants.
	 */
	protected static BBDeviceController.CheckCardMode toCardEntryMode( CheckCardModeInput checkCardModeInput ) {
		if( checkCardModeInput == null ) {
			return null;
		}

		switch( checkCardModeInput ) {
			case SWIPE:
				return BBDeviceController.CheckCardMode.SWIPE;
			case INSERT:
				return BBDeviceController.CheckCardMode.INSERT;
			case TAP:
				return BBDeviceController.CheckCardMode.TAP;
			case SWIPE_OR_INSERT:
				return BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
			case SWIPE_OR_TAP:
				return BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
			case INSERT_OR_TAP:
				return BBDeviceController.CheckCardMode.INSERT_OR_TAP;
			case SWIPE_OR_INSERT_OR_TAP:
				return BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			case MANUAL_PAN_ENTRY:
				return BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
			default:
				return null;
		}
	}

	/**
	 * Controller-to-bridge inverse of toCardEntryMode, so for the eight listed modes a round trip
	 * returns the starting value.
	 */
	protected static CheckCardModeInput toDeviceCardEntryMode( BBDeviceController.CheckCardMode cardEntryMode ) {
		if( cardEntryMode == null ) {
			return null;
		}

		switch( cardEntryMode ) {
			case SWIPE:
				return CheckCardModeInput.SWIPE;
			case INSERT:
				return CheckCardModeInput.INSERT;
			case TAP:
				return CheckCardModeInput.TAP;
			case SWIPE_OR_INSERT:
				return CheckCardModeInput.SWIPE_OR_INSERT;
			case SWIPE_OR_TAP:
				return CheckCardModeInput.SWIPE_OR_TAP;
			case INSERT_OR_TAP:
				return CheckCardModeInput.INSERT_OR_TAP;
			case SWIPE_OR_INSERT_OR_TAP:
				return CheckCardModeInput.SWIPE_OR_INSERT_OR_TAP;
			case MANUAL_PAN_ENTRY:
				return CheckCardModeInput.MANUAL_PAN_ENTRY;
			default:
				return null;
		}
	}

	/**
	 * Only START and START_WITH_FORCE_ONLINE are mapped; any other EmvOption becomes null.
	 */
	protected static EmvOptionInput toStartMode( BBDeviceController.EmvOption startMode ) {
		if( startMode == null ) {
			return null;
		}

		switch( startMode ) {
			case START:
				return EmvOptionInput.START;
			case START_WITH_FORCE_ONLINE:
				return EmvOptionInput.START_WITH_FORCE_ONLINE;
			default:
				return null;
		}
	}

	/**
	 * Builds a bridge TransactionData by assigning each of the seven fields directly from the
	 * CardConfig. It is the inverse of fromDeviceConfig below, so the two field lists must be kept
	 * in step.
	 */
	protected static TransactionData toDeviceConfig( CardConfig cardConfig ) {
		if( cardConfig == null ) {
			return null;
		}

		TransactionData deviceConfig = new TransactionData();
		deviceConfig.hashValue = cardConfig.hashValue;
		deviceConfig.keyInfo = cardConfig.keyInfo;
		deviceConfig.mode = cardConfig.mode;
		deviceConfig.typeCode = cardConfig.typeCode;
		deviceConfig.extra = cardConfig.extra;
		deviceConfig.serialNumber = cardConfig.serialNumber;
		deviceConfig.code = cardConfig.code;

		return deviceConfig;
	}

	/**
	 * Mirror of toDeviceConfig, with the same seven fields assigned in the opposite direction.
	 */
	protected static CardConfig fromDeviceConfig( TransactionData deviceConfig ) {
		if( deviceConfig == null ) {
			return null;
		}

		CardConfig cardConfig = new CardConfig();
		cardConfig.hashValue = deviceConfig.hashValue;
		cardConfig.keyInfo = deviceConfig.keyInfo;
		cardConfig.mode = deviceConfig.mode;
		cardConfig.typeCode = deviceConfig.typeCode;
		cardConfig.extra = deviceConfig.extra;
		cardConfig.serialNumber = deviceConfig.serialNumber;
		cardConfig.code = deviceConfig.code;

		return cardConfig;
	}

	/**
	 * Maps the key source to the bridge's random-number mode by identical constant names; six
	 * sources are mapped.
	 */
	protected static RandomNumberModeInput toRandomNumberMode( BBDeviceController.EncryptionKeySource randomNumberMode ) {
		if( randomNumberMode == null ) {
			return null;
		}

		switch( randomNumberMode ) {
			case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
				return RandomNumberModeInput.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
			case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
				return RandomNumberModeInput.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
			case BOTH:
				return RandomNumberModeInput.BOTH;
			case BY_SERVER_16_BYTES_WORKING_KEY:
				return RandomNumberModeInput.BY_SERVER_16_BYTES_WORKING_KEY;
			case BY_SERVER_8_BYTES_WORKING_KEY:
				return RandomNumberModeInput.BY_SERVER_8_BYTES_WORKING_KEY;
			case STORED_IN_DEVICE_16_BYTES_KEY:
				return RandomNumberModeInput.STORED_IN_DEVICE_16_BYTES_KEY;
			default:
				return null;
		}
	}

	/**
	 * Only the three key usages TEK, TAK and TPK are mapped; others return null.
	 */
	protected static KeyTypeInput toKeyType( BBDeviceController.EncryptionKeyUsage keyType ) {
		if( keyType == null ) {
			return null;
		}

		switch( keyType ) {
			case TEK:
				return KeyTypeInput.TEK;
			case TAK:
				return KeyTypeInput.TAK;
			case TPK:
				return KeyTypeInput.TPK;
			default:
				return null;
		}
	}

	/**
	 * Cipher modes and MAC schemes share one bridge enum here; each of the eight listed methods
	 * maps to the constant with the same name.
	 */
	protected static MacAlgorithmInput toMacAlgorithm( BBDeviceController.EncryptionMethod macAlgorithm ) {
		if( macAlgorithm == null ) {
			return null;
		}

		switch( macAlgorithm ) {
			case TDES_ECB:
				return MacAlgorithmInput.TDES_ECB;
			case TDES_CBC:
				return MacAlgorithmInput.TDES_CBC;
			case AES_ECB:
				return MacAlgorithmInput.AES_ECB;
			case AES_CBC:
				return MacAlgorithmInput.AES_CBC;
			case MAC_ANSI_X9_9:
				return MacAlgorithmInput.MAC_ANSI_X9_9;
			case MAC_ANSI_X9_19:
				return MacAlgorithmInput.MAC_ANSI_X9_19;
			case MAC_METHOD_1:
				return MacAlgorithmInput.MAC_METHOD_1;
			case MAC_METHOD_2:
				return MacAlgorithmInput.MAC_METHOD_2;
			default:
				return null;
		}
	}

	/**
	 * Only zero padding and PKCS7 are mapped.
	 */
	protected static PaddingTypeInput toPaddingType( BBDeviceController.EncryptionPaddingMethod paddingType ) {
		if( paddingType == null ) {
			return null;
		}

		switch( paddingType ) {
			case ZERO_PADDING:
				return PaddingTypeInput.ZERO_PADDING;
			case PKCS7:
				return PaddingTypeInput.PKCS7;
			default:
				return null;
		}
	}

	/**
	 * Selects whether the bridge reads the first NDEF record or the next one.
	 */
	protected static ReadModeInput toReadMode( BBDeviceController.ReadNdefRecord readMode ) {
		if( readMode == null ) {
			return null;
		}

		switch( readMode ) {
			case READ_1ST:
				return ReadModeInput.READ_1ST;
			case READ_NEXT:
				return ReadModeInput.READ_NEXT;
			default:
				return null;
		}
	}

	/**
	 * Bridge tag status to controller terminal-setting status. INVALID_LENGTH, INVALID_TLV_FORMAT
	 * and BOOTLOADER_NOT_SUPPORTED map to differently named controller constants; the others keep
	 * their names.
	 */
	protected static BBDeviceController.TerminalSettingStatus toTlvStatus( TagStatus tlvStatus ) {
		if( tlvStatus == null ) {
			return null;
		}

		switch( tlvStatus ) {
			case SUCCESS:
				return BBDeviceController.TerminalSettingStatus.SUCCESS;
			case TAG_NOT_FOUND:
				return BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
			case INVALID_LENGTH:
				return BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
			case INVALID_TLV_FORMAT:
				return BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
			case BOOTLOADER_NOT_SUPPORTED:
				return BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				return BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				return BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
			case TAG_NOT_WRITTEN_CORRECTLY:
				return BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
			case INVALID_VALUE:
				return BBDeviceController.TerminalSettingStatus.INVALID_VALUE;
			default:
				return null;
		}
	}

	/**
	 * Rebuilds a tag-to-status table with every value converted by toTlvStatus. Each key must be a
	 * String and each value a TagStatus, or the casts throw ClassCastException. If toTlvStatus
	 * returns null, Hashtable.put throws NullPointerException.
	 */
	protected static Hashtable convertStatusValues( Hashtable statusValues ) {
		Hashtable ret = new Hashtable();

		Object[] statusVals = statusValues.keySet().toArray();
		// Arrays.sort needs mutually comparable keys, so mixed key types throw ClassCastException
		// here before any conversion.
		Arrays.sort(statusVals);
		for( Object key : statusVals ) {
			ret.put((String) key, toTlvStatus((TagStatus) statusValues.get(key)));
		}
		return ret;
	}

	/**
	 * Like convertStatusValues, but it tolerates mixed values: String values are copied unchanged,
	 * TagStatus values are converted, and values of any other type are silently dropped from the
	 * result.
	 */
	protected static Hashtable filterStatusValues( Hashtable statusValues ) {
		Hashtable ret = new Hashtable();

		Object[] statusVals = statusValues.keySet().toArray();
		Arrays.sort(statusVals);
		for( Object key : statusVals ) {
			if( statusValues.get(key) instanceof String ) {
				ret.put((String) key, (String) statusValues.get(key));
			} else if( statusValues.get(key) instanceof TagStatus ) {
				ret.put((String) key, toTlvStatus((TagStatus) statusValues.get(key)));
			}
		}

		return ret;
	}

	/**
	 * Maps the bridge's card-detection status to the controller's NFC detect result; all seven
	 * listed states keep their names.
	 */
	protected static BBDeviceController.NfcDetectCardResult toCardStatus( CardStatusInput cardStatus ) {
		if( cardStatus == null ) {
			return null;
		}

		switch( cardStatus ) {
			case WAITING_FOR_CARD:
				return BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
			case CARD_DETECTED:
				return BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
			case WAITING_CARD_REMOVAL:
				return BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
			case CARD_REMOVED:
				return BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
			case TIMEOUT:
				return BBDeviceController.NfcDetectCardResult.TIMEOUT;
			case CARD_NOT_SUPPORTED:
				return BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
			case MULTIPLE_CARD_DETECTED:
				return BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
			default:
				return null;
		}
	}

	/**
	 * Only the four SessionError_ values of ErrorInfo are mapped; every other error becomes null,
	 * so callers cannot tell an unmapped error from a null one.
	 */
	protected static BBDeviceController.SessionError toSessionError( ErrorInfo errorInfo ) {
		if( errorInfo == null ) {
			return null;
		}

		switch( errorInfo ) {
			case SessionError_FirmwareNotSupported:
				return BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
			case SessionError_InvalidSession:
				return BBDeviceController.SessionError.INVALID_SESSION;
			case SessionError_InvalidVendorToken:
				return BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
			case SessionError_SessionNotInitialized:
				return BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
			default:
				return null;
		}
	}

	/**
	 * Maps the VAS terminal mode to the bridge's app type by identical names.
	 */
	protected static AppTypeInput toAppType( BBDeviceController.VASTerminalMode appType ) {
		if( appType == null ) {
			return null;
		}

		switch( appType ) {
			case VAS:
				return AppTypeInput.VAS;
			case DUAL:
				return AppTypeInput.DUAL;
			case SINGLE:
				return AppTypeInput.SINGLE;
			case PAYMENT:
				return AppTypeInput.PAYMENT;
			default:
				return null;
		}
	}

	/**
	 * Maps the bridge's terminal data type to the controller's VAS result.
	 */
	protected static BBDeviceController.VASResult toVasStatus( TerminalDataType terminalDataType ) {
		if( terminalDataType == null ) {
			return null;
		}

		switch( terminalDataType ) {
			case SUCCESS:
				return BBDeviceController.VASResult.SUCCESS;
			case VAS_DATA_NOT_FOUND:
				return BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
			case VAS_DATA_NOT_ACTIVATED:
				return BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
			case USER_INTERVENTION_REQUIRED:
				return BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
			case INCORRECT_COMMAND_DATA:
				return BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
			case UNSUPPORTED_APP_VERSION:
				return BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
			case NON_VAS_CARD_DETECTED:
				return BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
			default:
				return null;
		}
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits, so the output length is twice the input
	 * length. An empty array gives "".
	 */
	protected static String bytesToHex( byte[] in ) {
		String ret = "";

		for( int i = 0; i < in.length; i++ ) {
			// Adding 0x100 forces a three-digit result whose leading "1" is then cut; e.g. 0x0A
			// gives 10 + 256 = 266, which is "10a", and substring(1) leaves "0a".
			ret += Integer.toString((in[i] & 0xff) + 0x100, 16).substring(1);
		}

		return ret;
	}

	// Splits a hex string of concatenated tags into the individual (multi-byte) tags
	protected static List splitTlvTags( String hexstring ) {
		List ret = new ArrayList();
		// The input is not checked first: a non-hex character throws IllegalArgumentException, and
		// an odd length throws from hexToBytes.
		byte[] bytes = hexToBytes(hexstring);
		String cur = "";
		// State 0 means the next byte starts a tag. A positive state means the current tag has
		// more bytes, following the BER-TLV tag encoding.
		int state = 0;
		for( int i = 0; i < bytes.length; i++ ) {
			cur += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
			// A first byte with all five low bits set announces subsequent tag bytes; e.g. 0x9F &
			// 0x1F = 0x1F. The signed-byte comparison works because 0x1F is positive.
			if( state == 0 && (bytes[i] & (byte) 0x1f) == (byte) 0x1f ) {
				state = 1;
			} else if( state > 0 && (bytes[i] & (byte) 0x80) == (byte) 0x80 ) {
				state++;
			} else {
				ret.add(cur);
				cur = "";
				state = 0;
			}
		}
		// A trailing tag left unfinished, such as a lone "9F", is never added, so it is dropped
		// without an error.
		return ret;
	}

	/**
	 * Checks the configuration field by field: all lengths first, then hex content. Lengths are in
	 * hex characters, so they are twice the byte counts. A null field throws NullPointerException,
	 * and the extra field is not checked at all.
	 */
	protected static boolean isValidConfig( CardConfig config ) {
		if( config.typeCode.length() != 2 ) {
			return false;
		}
		if( config.serialNumber.length() != 10 ) {
			return false;
		}
		// keyInfo may be 1 byte (2 characters) or 3 bytes (6 characters).
		if( config.keyInfo.length() != 2 && config.keyInfo.length() != 6 ) {
			return false;
		}
		// 40 characters is 20 bytes, the length of the SHA-1 hex digest that computeSha1Hash
		// returns.
		if( config.hashValue.length() != 40 ) {
			return false;
		}
		if( config.code.length() != 4 ) {
			return false;
		}
		if( config.mode.length() != 2 ) {
			return false;
		}
		// Every length checked above is even and non-zero, so these isHexString calls only reject
		// characters that are not hex digits.
		if( !isHexString(config.typeCode) ) {
			return false;
		}
		if( !isHexString(config.serialNumber) ) {
			return false;
		}
		if( !isHexString(config.keyInfo) ) {
			return false;
		}
		if( !isHexString(config.hashValue) ) {
			return false;
		}
		if( !isHexString(config.code) ) {
			return false;
		}
		if( !isHexString(config.mode) ) {
			return false;
		}
		return true;
	}

	/**
	 * Checks only the six recognized keys, matched ignoring case, each of which must hold exactly
	 * byteCount bytes of hex. Any other key passes unchecked. The method returns false at the
	 * first failure in sorted key order.
	 */
	protected static boolean isValidTagValues( Hashtable tagsAndValues ) {
		Object[] keyVals = tagsAndValues.keySet().toArray();
		Arrays.sort(keyVals);
		for( Object key : keyVals ) {
			// A value that is not a String throws ClassCastException. Hashtable cannot hold null
			// values, so val is never null.
			String val = (String) tagsAndValues.get((String) key);

			int byteCount;
			boolean okay = false;

			if( ((String) key).equalsIgnoreCase("location") ) {
				byteCount = 1;
				okay = true;
			} else if( ((String) key).equalsIgnoreCase("rid") ) {
				byteCount = 5;
				okay = true;
			} else if( ((String) key).equalsIgnoreCase("exponent") ) {
				byteCount = 1;
				okay = true;
			} else if( ((String) key).equalsIgnoreCase("checksum") ) {
				byteCount = 20;
				okay = true;
			} else if( ((String) key).equalsIgnoreCase("size") ) {
				byteCount = 2;
				okay = true;
			} else if( ((String) key).equalsIgnoreCase("index") ) {
				byteCount = 1;
				okay = true;
			} else {
				// byteCount is set for unknown keys but never used, because okay stays false for
				// them.
				byteCount = 1;
			}

			if( okay ) {
				// byteCount << 1 turns bytes into hex characters; e.g. "rid" needs 5 bytes, so 10
				// characters, and "checksum" needs 40.
				if( val.length() != (byteCount << 1) ) {
					return false;
				}
				if( !isHexString(val) ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Concatenates serialNumber, mode, extra and keyInfo as one hex string, decodes it, and
	 * returns the SHA-1 digest as 40 lowercase hex characters. hashValue, typeCode and code are
	 * not part of the input.
	 */
	protected static String computeSha1Hash( CardConfig array ) {
		// A null field is concatenated as "null", whose 'n' makes hexToBytes throw
		// IllegalArgumentException. A combined odd length throws from hexToBytes as well.
		String in = array.serialNumber + array.mode + array.extra + array.keyInfo;

		String ret = in;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] hash = sha1.digest(hexToBytes(in));
			ret = bytesToHex(hash);
		} catch( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}
		return ret;
	}

	static {
		// Keys are four-character, zero-padded strings, so a lookup must use the same form, e.g.
		// "0840" rather than "840". Values autobox to Integer.
		codeTable.put("0108", 0);
		codeTable.put("0152", 0);
		codeTable.put("0174", 0);
		codeTable.put("0218", 0);
		codeTable.put("0262", 0);
		codeTable.put("0324", 0);
		codeTable.put("0352", 0);
		codeTable.put("0392", 0);
		codeTable.put("0410", 0);
		codeTable.put("0548", 0);
		codeTable.put("0600", 0);
		codeTable.put("0646", 0);
		codeTable.put("0704", 0);
		codeTable.put("0800", 0); // 800 - Uganda					- UGX
		codeTable.put("0940", 0);
		codeTable.put("0950", 0);
		codeTable.put("0952", 0);
		codeTable.put("0953", 0);
		codeTable.put("0974", 0);
		codeTable.put("0990", 0);

		// Entries whose value is 2 decimal places.
		codeTable.put("0008", 2); // 8   - Albania				- ALL
		codeTable.put("0012", 2);
		codeTable.put("0032", 2);
		codeTable.put("0036", 2);
		codeTable.put("0044", 2);
		codeTable.put("0050", 2);
		codeTable.put("0051", 2);
		codeTable.put("0052", 2);
		codeTable.put("0060", 2);
		codeTable.put("0064", 2);
		codeTable.put("0068", 2);
		codeTable.put("0072", 2);
		codeTable.put("0084", 2);
		codeTable.put("0090", 2);
		codeTable.put("0096", 2);
		codeTable.put("0104", 2);
		codeTable.put("0116", 2);
		codeTable.put("0124", 2);
		codeTable.put("0132", 2);
		codeTable.put("0136", 2);
		codeTable.put("0144", 2);
		codeTable.put("0156", 2);
		codeTable.put("0170", 2);
		codeTable.put("0188", 2);
		codeTable.put("0191", 2);
		codeTable.put("0192", 2);
		codeTable.put("0203", 2);
		codeTable.put("0208", 2);
		codeTable.put("0214", 2);
		codeTable.put("0222", 2);
		codeTable.put("0230", 2);
		codeTable.put("0232", 2);
		codeTable.put("0238", 2);
		codeTable.put("0242", 2);
		codeTable.put("0270", 2);
		codeTable.put("0292", 2);
		codeTable.put("0320", 2);
		codeTable.put("0328", 2);
		codeTable.put("0332", 2);
		codeTable.put("0340", 2);
		codeTable.put("0344", 2);
		codeTable.put("0348", 2);
		codeTable.put("0356", 2);
		codeTable.put("0360", 2);
		codeTable.put("0364", 2);
		codeTable.put("0376", 2);
		codeTable.put("0388", 2);
		codeTable.put("0398", 2);
		codeTable.put("0404", 2);
		codeTable.put("0408", 2);
		codeTable.put("0417", 2);
		codeTable.put("0418", 2);
		codeTable.put("0422", 2);
		codeTable.put("0426", 2);
		codeTable.put("0428", 2);
		codeTable.put("0430", 2);
		codeTable.put("0440", 2);
		codeTable.put("0446", 2);
		codeTable.put("0454", 2);
		codeTable.put("0458", 2);
		codeTable.put("0462", 2);
		codeTable.put("0478", 2);
		codeTable.put("0480", 2);
		codeTable.put("0484", 2);
		codeTable.put("0496", 2);
		codeTable.put("0498", 2);
		codeTable.put("0504", 2);
		codeTable.put("0516", 2);
		codeTable.put("0524", 2);
		codeTable.put("0532", 2);
		codeTable.put("0533", 2);
		codeTable.put("0554", 2);
		codeTable.put("0558", 2);
		codeTable.put("0566", 2);
		codeTable.put("0578", 2);
		codeTable.put("0586", 2);
		codeTable.put("0590", 2);
		codeTable.put("0598", 2);
		codeTable.put("0604", 2);
		codeTable.put("0608", 2);
		codeTable.put("0634", 2);
		codeTable.put("0643", 2);
		codeTable.put("0654", 2);
		codeTable.put("0678", 2);
		codeTable.put("0682", 2);
		codeTable.put("0690", 2);
		codeTable.put("0694", 2);
		codeTable.put("0702", 2);
		codeTable.put("0706", 2);
		codeTable.put("0710", 2);
		codeTable.put("0728", 2);
		codeTable.put("0748", 2);
		codeTable.put("0752", 2);
		codeTable.put("0756", 2);
		codeTable.put("0760", 2);
		codeTable.put("0764", 2);
		codeTable.put("0776", 2);
		codeTable.put("0780", 2);
		codeTable.put("0784", 2);
		codeTable.put("0807", 2);
		codeTable.put("0818", 2);
		codeTable.put("0826", 2);
		codeTable.put("0834", 2);
		codeTable.put("0840", 2);
		codeTable.put("0858", 2);
		codeTable.put("0860", 2);
		codeTable.put("0882", 2);
		codeTable.put("0886", 2);
		codeTable.put("0901", 2);
		codeTable.put("0931", 2);
		codeTable.put("0932", 2);
		codeTable.put("0934", 2);
		codeTable.put("0936", 2);
		codeTable.put("0937", 2);
		codeTable.put("0938", 2);
		codeTable.put("0941", 2);
		codeTable.put("0943", 2);
		codeTable.put("0944", 2);
		codeTable.put("0946", 2);
		codeTable.put("0947", 2);
		codeTable.put("0948", 2);
		codeTable.put("0949", 2);
		codeTable.put("0951", 2);
		codeTable.put("0967", 2);
		codeTable.put("0968", 2);
		codeTable.put("0969", 2);
		codeTable.put("0970", 2);
		codeTable.put("0971", 2);
		codeTable.put("0972", 2);
		codeTable.put("0973", 2);
		codeTable.put("0975", 2);
		codeTable.put("0976", 2);
		codeTable.put("0977", 2);
		codeTable.put("0978", 2);
		codeTable.put("0979", 2);
		codeTable.put("0980", 2);
		codeTable.put("0981", 2);
		codeTable.put("0984", 2);
		codeTable.put("0985", 2);
		codeTable.put("0986", 2);
		codeTable.put("0997", 2);
		codeTable.put("0998", 2);

		codeTable.put("0933", 2);

		// Entries whose value is 3 decimal places.
		codeTable.put("0048", 3); // 48	- Bahrain				- BHD
		codeTable.put("0368", 3); // 368	- Iraq					- IQD
		codeTable.put("0400", 3); // 400	- Jordan				- JOD
		codeTable.put("0414", 3); // 414	- Kuwait				- KWD
		codeTable.put("0434", 3); // 434	- Libya					- LYD
		codeTable.put("0512", 3); // 512	- Oman					- OMR
		codeTable.put("0788", 3); // 788	- Tunisia				- TND

		"0123456789ABCDEF".toCharArray();
	}

	/**
	 * Returns the value only when it is already a String; numbers and all other types give null
	 * rather than being converted.
	 */
	protected static String asString( Object val ) {
		if( val == null ) {
			return null;
		}
		try {
			if( val instanceof String ) {
				return (String) val;
			}
		} catch( Exception e ) {}
		return null;
	}

	/**
	 * Accepts a String as is, and an Integer or Long as its decimal text (e.g. 42L gives "42").
	 * Short, Double and every other type give null.
	 */
	protected static String asStringOrNumber( Object val ) {
		if( val == null ) {
			return null;
		}
		try {
			if( val instanceof String ) {
				return (String) val;
			} else if( val instanceof Integer ) {
				return Integer.toString((Integer) val);
			} else if( val instanceof Long ) {
				return Long.toString((Long) val);
			}
		} catch( Exception e ) {}
		return null;
	}

	/**
	 * Widest of the string helpers: it adds Double and Float on top of asStringOrNumber.
	 */
	protected static String asLooseString( Object val ) {
		if( val == null ) {
			return null;
		}
		try {
			if( val instanceof String ) {
				return (String) val;
			} else if( val instanceof Integer ) {
				return Integer.toString((Integer) val);
			} else if( val instanceof Long ) {
				return Long.toString((Long) val);
			} else if( val instanceof Double ) {
				// Double.toString always shows a fraction and uses exponent form for large values;
				// e.g. 100.0 gives "100.0" and 1e10 gives "1.0E10".
				return Double.toString((Double) val);
			} else if( val instanceof Float ) {
				return Float.toString((Float) val);
			}
		} catch( Exception e ) {}
		return null;
	}

	/**
	 * Passes the value through only if it already is a TransactionType. A String such as "GOODS"
	 * is not parsed and yields null.
	 */
	protected static BBDeviceController.TransactionType asTransactionType( Object val ) {
		if( val == null ) {
			return null;
		}
		try {
			if( val instanceof BBDeviceController.TransactionType ) {
				return (BBDeviceController.TransactionType) val;
			}
		} catch( Exception e ) {}
		return null;
	}
}
