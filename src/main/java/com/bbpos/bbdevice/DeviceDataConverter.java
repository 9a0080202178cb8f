/*
 * Converts between controller-side and device-side data: CAPK records and CardConfig, enum values
 * through switch mappings, settings tables, and hex-encoded BER-TLV data. Hex strings go through
 * decodeTlv, which yields sorted lists of TlvNode with nested children for constructed tags.
 * parseTags and parseUpperTags flatten the top level of such a list into a Hashtable keyed by tag
 * and, for parseTags, also by named fields. findTag and findTagRecursive look nodes up in these
 * lists, and encodeTlvLength builds a length field for encoding. The bottom part builds one table
 * of integer keys per enum once, at class load, and the package-level getters return those same
 * arrays.
 */
package com.bbpos.bbdevice;

import com.bbpos.audiocodec.CardConfig;
import com.bbpos.audiocodec.OtaSupport.CardCheckStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice001.DeviceBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

class DeviceDataConverter {
	/**
	 * Copies each of the seven CardConfig fields into its CAPK counterpart; toCardConfig below
	 * applies the same pairing in reverse, so a change to one pairing must be mirrored in the
	 * other. A null config gives null.
	 */
	protected static CAPK toCapk(CardConfig config) {
		if (config == null)
			return null;
		CAPK obj = new CAPK();
		obj.checksum = config.hashValue;
		obj.exponent = config.keyInfo;
		obj.index = config.mode;
		obj.location = config.typeCode;
		obj.modulus = config.extra;
		obj.rid = config.serialNumber;
		obj.size = config.code;
		return obj;
	}

	/**
	 * Maps each listed constant to the same constant by name. A constant with no case falls to
	 * default and comes back as null, as does a null argument.
	 */
	protected static TransactionType toTransactionTypeValue(TransactionType transactionType) {
		if (transactionType == null)
			return null;
		TransactionType tt2 = null;
		switch (transactionType) {
			case GOODS:
				tt2 = TransactionType.GOODS;
				break;
			case SERVICES:
				tt2 = TransactionType.SERVICES;
				break;
			case CASHBACK:
				tt2 = TransactionType.CASHBACK;
				break;
			case INQUIRY:
				tt2 = TransactionType.INQUIRY;
				break;
			case TRANSFER:
				tt2 = TransactionType.TRANSFER;
				break;
			case PAYMENT:
				tt2 = TransactionType.PAYMENT;
				break;
			case REFUND:
				tt2 = TransactionType.REFUND;
				break;
			default:
				break;
		}
		return tt2;
	}

	/**
	 * Same-name mapping for the eight listed modes; an unlisted constant, like a null argument,
	 * yields null.
	 */
	protected static CheckCardMode toCheckCardModeValue(CheckCardMode checkCardMode) {
		if (checkCardMode == null)
			return null;
		CheckCardMode cem = null;
		switch (checkCardMode) {
			case SWIPE_OR_INSERT:
				cem = CheckCardMode.SWIPE_OR_INSERT;
				break;
			case SWIPE:
				cem = CheckCardMode.SWIPE;
				break;
			case INSERT:
				cem = CheckCardMode.INSERT;
				break;
			case TAP:
				cem = CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				cem = CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				cem = CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				cem = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				cem = CheckCardMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return cem;
	}

	/**
	 * Same-name mapping for the listed statuses; an unlisted constant or a null argument yields
	 * null.
	 */
	protected static TerminalSettingStatus toTerminalSettingStatus(TerminalSettingStatus tlvStatus) {
		if (tlvStatus == null)
			return null;
		TerminalSettingStatus tss = null;
		switch (tlvStatus) {
			case SUCCESS:
				tss = TerminalSettingStatus.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				tss = TerminalSettingStatus.TAG_NOT_FOUND;
				break;
			case LENGTH_INCORRECT:
				tss = TerminalSettingStatus.LENGTH_INCORRECT;
				break;
			case TLV_INCORRECT:
				tss = TerminalSettingStatus.TLV_INCORRECT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				tss = TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				tss = TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				tss = TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				tss = TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				tss = TerminalSettingStatus.INVALID_VALUE;
				break;
			default:
				break;
		}
		return tss;
	}

	/**
	 * Builds a new table with the same keys. Keys are sorted only to fix the visiting order, since
	 * a Hashtable keeps none, so they must be mutually comparable Strings. Each value is cast to
	 * TerminalSettingStatus, so any other value type throws ClassCastException.
	 */
	protected static Hashtable convertTerminalSettings(Hashtable terminalSettings) {
		Hashtable result = new Hashtable();
		Object[] keys = terminalSettings.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			result.put((String) key, toTerminalSettingStatus((TerminalSettingStatus) terminalSettings.get(key)));
		}
		return result;
	}

	/**
	 * Same walk as convertTerminalSettings, but accepts mixed tables: String values are copied
	 * unchanged and status values go through toTerminalSettingStatus.
	 */
	protected static Hashtable convertSettings(Hashtable settings) {
		Hashtable result = new Hashtable();
		Object[] keys = settings.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			// Values that are neither String nor TerminalSettingStatus are dropped.
			if (settings.get(key) instanceof String) {
				result.put((String) key, (String) settings.get(key));
			} else if (settings.get(key) instanceof TerminalSettingStatus) {
				result.put((String) key, toTerminalSettingStatus((TerminalSettingStatus) settings.get(key)));
			}
		}
		return result;
	}

	protected static Hashtable parseTags(String decodeData) {
		Hashtable result = new Hashtable();

		List<TlvNode> tlvList;
		// Hex that cannot be decoded gives null from decodeTlv; the caller then gets an empty
		// table rather than null.
		if ((tlvList = decodeTlv(decodeData)) == null) {
			return result;
		}
		// Only top-level nodes are visited; children of constructed nodes are not flattened here.
		for (int i = 0; i < tlvList.size(); i++) {
			TlvNode thisTlv = tlvList.get(i);

			// Every node is first stored under its tag in both cases with an uppercased value,
			// before any trimming below. So a C4 value of 1234FF stays 1234FF under C4 and c4,
			// while maskedPAN gets 1234.
			result.put(thisTlv.tag.toUpperCase(Locale.ENGLISH), thisTlv.value.toUpperCase(Locale.ENGLISH));
			result.put(thisTlv.tag.toLowerCase(Locale.ENGLISH), thisTlv.value.toUpperCase(Locale.ENGLISH));

			String tagKey = null;

			// A later node that maps to the same name overwrites an earlier one: CC and 5F30 both
			// give serviceCode, and C4 and DF03 both give maskedPAN. The list is in the order
			// produced by parseTlvList's sort.
			if (thisTlv.tag.equalsIgnoreCase("99")) {
				tagKey = "epb";
			} else if (thisTlv.tag.equalsIgnoreCase("C0")) {
				tagKey = "onlineMessageKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("C1")) {
				tagKey = "onlinePinKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("C2")) {
				tagKey = "encOnlineMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("C3")) {
				// C3 is named by which message tag appears anywhere in the tree, with C5 taking
				// precedence over C6. With neither present, only the raw tag entries are kept.
				if (findTagRecursive(tlvList, "C5") != null) {
					tagKey = "batchKsn";
				} else if (findTagRecursive(tlvList, "C6") != null) {
					tagKey = "reversalKsn";
				} else {
					continue;
				}
			} else if (thisTlv.tag.equalsIgnoreCase("C4") || thisTlv.tag.equalsIgnoreCase("DF03")) {
				tagKey = "maskedPAN";
				// Strips every trailing F pad digit and changes the node itself; an all-F value
				// ends up empty.
				while (thisTlv.value.endsWith("f") || thisTlv.value.endsWith("F")) {
					thisTlv.value = thisTlv.value.substring(0, thisTlv.value.length() - 1);
				}
			} else if (thisTlv.tag.equalsIgnoreCase("C5")) {
				tagKey = "encBatchMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("C6")) {
				tagKey = "encReversalMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("C7")) {
				tagKey = "track2EqKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("C8")) {
				tagKey = "encTrack2Eq";
			} else if (thisTlv.tag.equalsIgnoreCase("C9")) {
				tagKey = "encPAN";
			} else if (thisTlv.tag.equalsIgnoreCase("CA")) {
				tagKey = "encTrack2EqRandomNumber";
				// The CA value is published under two names, randomNumber and
				// encTrack2EqRandomNumber.
				result.put("randomNumber", thisTlv.value);
			} else if (thisTlv.tag.equalsIgnoreCase("CB") || thisTlv.tag.equalsIgnoreCase("DF41")) {
				tagKey = "finalMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("CC")) {
				tagKey = "serviceCode";
				// Keeps only the first three characters of the value.
				thisTlv.value = thisTlv.value.substring(0, 3);
			} else if (thisTlv.tag.equalsIgnoreCase("CD") || thisTlv.tag.equalsIgnoreCase("DF0B")) {
				tagKey = "mac";
			} else if (thisTlv.tag.equalsIgnoreCase("CE")) {
				tagKey = "macKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("DF8203")) {
				tagKey = "encWorkingKey";
			} else if (thisTlv.tag.equalsIgnoreCase("DF8204")) {
				tagKey = "accountSelected";
			} else if (thisTlv.tag.equalsIgnoreCase("DF8321")) {
				tagKey = "epbRandomNumber";
			} else if (thisTlv.tag.equalsIgnoreCase("DF8315")) {
				tagKey = "data";
			} else if (thisTlv.tag.equalsIgnoreCase("DF826E")) {
				tagKey = "serialNumber";
			} else if (thisTlv.tag.equalsIgnoreCase("DF834F")) {
				tagKey = "bID";
			} else if (thisTlv.tag.equalsIgnoreCase("9F1F")) {
				tagKey = "track1DiscretionaryData";
			} else if (thisTlv.tag.equalsIgnoreCase("57")) {
				tagKey = "track2Equivalent";
			} else if (thisTlv.tag.equalsIgnoreCase("9F20")) {
				tagKey = "track2DiscretionaryData";
			} else if (thisTlv.tag.equalsIgnoreCase("5F30")) {
				tagKey = "serviceCode";
			} else if (thisTlv.tag.equalsIgnoreCase("5F24")) {
				tagKey = "applicationExpirationDate";
			} else if (thisTlv.tag.equalsIgnoreCase("5F20")) {
				tagKey = "cardholderName";
			} else if (thisTlv.tag.equalsIgnoreCase("9F0B")) {
				tagKey = "carholderNameExtended";
			} else if (thisTlv.tag.equalsIgnoreCase("5A")) {
				tagKey = "PAN";
			} else if (thisTlv.tag.equalsIgnoreCase("5F34")) {
				tagKey = "PANSequenceNumber";
			} else if (thisTlv.tag.equalsIgnoreCase("42")) {
				tagKey = "IIN";
			} else if (thisTlv.tag.equalsIgnoreCase("56")) {
				tagKey = "track1MasterCard";
			} else if (thisTlv.tag.equalsIgnoreCase("9F6B")) {
				tagKey = "track2Data";
			} else if (thisTlv.tag.equalsIgnoreCase("DF812A")) {
				tagKey = "DDCardTrack1";
			} else if (thisTlv.tag.equalsIgnoreCase("DF812B")) {
				tagKey = "DDCardTrack2";
			} else if (thisTlv.tag.equalsIgnoreCase("5F21")) {
				tagKey = "track1";
			} else if (thisTlv.tag.equalsIgnoreCase("5F22")) {
				tagKey = "track2";
			} else if (thisTlv.tag.equalsIgnoreCase("5F23")) {
				tagKey = "track3";
			} else if (thisTlv.tag.equalsIgnoreCase("58")) {
				tagKey = "track3EquivalentData";
			} else if (thisTlv.tag.equalsIgnoreCase("59")) {
				tagKey = "cardExpirationDate";
			} else {
				continue;
			}

			// Unlike the raw-tag entries, the value here is not uppercased.
			result.put(tagKey, thisTlv.value);
		}

		return result;
	}

	/**
	 * Decodes like parseTags but stores only uppercased raw tags with uppercased values: no
	 * lowercase keys, no named keys and no trimming. When a tag repeats at the top level, the last
	 * one in list order wins.
	 */
	protected static Hashtable parseUpperTags(String decodeData) {
		Hashtable result = new Hashtable();

		List<TlvNode> tlvList;
		if ((tlvList = decodeTlv(decodeData)) == null) {
			return result;
		}
		for (int i = 0; i < tlvList.size(); i++) {
			TlvNode thisTlv = tlvList.get(i);
			String tagKey = thisTlv.tag.toUpperCase(Locale.ENGLISH);
			result.put(tagKey, thisTlv.value.toUpperCase(Locale.ENGLISH));
		}

		return result;
	}

	/**
	 * Any exception from hex conversion or parsing is swallowed and reported as null, which
	 * parseTags and parseUpperTags turn into an empty table.
	 */
	protected static List decodeTlv(String data) {
		try {
			return parseTlvList(HexUtil.hexStringToByteArray(data));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Walks the bytes node by node, reading the tag, then the length, then the value. Each node's
	 * tag, length and value are kept as hex strings along with a constructed flag. Parsing stops
	 * at a zero tag byte, at an oversized length or on any exception, and the nodes read so far
	 * are still returned, sorted.
	 */
	private static List parseTlvList(byte[] data) {
		List<TlvNode> tlvList = new ArrayList<TlvNode>();
		try {
			int index = 0;
			while (index < data.length) {
				boolean constructed = false;
				byte[] tagBytes = null;
				byte[] lengthBytes = null;
				byte[] valueBytes = null;
				// Bit 0x20 of the first tag byte marks a constructed node, whose value holds
				// nested TLVs parsed below.
				if ((byte) (data[index] & (byte) 0x20) == (byte) 0x20) {
					constructed = true;
				}
				// When the low five bits are all set, the tag continues. Following bytes with the
				// high bit set belong to it, and the first byte without that bit ends it. For
				// example, 9F 1F is a two-byte tag and DF 81 2A is a three-byte tag.
				if ((byte) (data[index] & (byte) 0x1F) == (byte) 0x1F) {// multiple
					// tag
					int i = 1;
					while ((data[index + i] & 0x80) == 0x80) {
						i++;
					}
					tagBytes = new byte[i + 1];
					System.arraycopy(data, index, tagBytes, 0, tagBytes.length);
					index += tagBytes.length;
				} else {
					tagBytes = new byte[1];
					tagBytes[0] = data[index++];

					// A single 00 tag byte ends parsing, so trailing zero padding is not read as
					// nodes.
					if (tagBytes[0] == 0x00) {
						break;
					}
				}
				// When the first length byte has its high bit set, the length is in long form. Its
				// low seven bits count the bytes that follow, so 82 01 2C takes three bytes in
				// all.
				if ((data[index] & 0x80) == 0x80) {
					int lengthLength = data[index] & 0x7F;
					lengthBytes = new byte[lengthLength + 1];
					System.arraycopy(data, index, lengthBytes, 0, lengthBytes.length);
					index += lengthBytes.length;
				} else {
					lengthBytes = new byte[1];
					lengthBytes[0] = data[index++];
				}
				int length = parseTlvLength(lengthBytes);
				// A decoded length above 100000 stops parsing and keeps the nodes read so far.
				if (length > 100000) {
					break;
				}
				valueBytes = new byte[length];
				// A length that runs past the end of data makes arraycopy throw; the catch below
				// then keeps only the complete nodes already added.
				System.arraycopy(data, index, valueBytes, 0, valueBytes.length);
				index += valueBytes.length;

				TlvNode newTlv = new TlvNode();
				newTlv.tag = HexUtil.toHexString(tagBytes);
				newTlv.length = HexUtil.toHexString(lengthBytes);
				newTlv.value = HexUtil.toHexString(valueBytes);
				newTlv.constructed = constructed;
				if (constructed) {
					// Children are parsed from the value bytes by the same rules, so they are
					// sorted lists as well.
					newTlv.children = parseTlvList(valueBytes);
				}
				tlvList.add(newTlv);
			}
		} catch (Exception e) {
		}

		// findTag's binary search depends on this sort, which uses TlvNode's own ordering.
		Collections.sort(tlvList);
		return tlvList;
	}

	/**
	 * Reads the length from the bytes split off above. In short form the single byte is the
	 * length, 0 to 127. In long form the following bytes are joined big-endian, so 82 01 2C gives
	 * 0x012C, which is 300.
	 */
	private static int parseTlvLength(byte[] data) {
		int length = 0;
		if ((data[0] & 0x80) == 0x80) {
			int lengthLength = data[0] & 0x7F;
			for (int i = 1; i < lengthLength + 1; i++) {
				length <<= 8;
				length |= data[i] & 0xFF;
			}
		} else {
			length = data[0] & 0xFF;
		}
		return length;
	}

	/**
	 * The binary search needs tlvList sorted in TlvNode's ordering, as parseTlvList returns it,
	 * and it searches only the given level. A miss returns a new empty TlvNode instead of null, so
	 * callers must check its fields rather than test for null.
	 */
	protected static TlvNode findTag(List<TlvNode> tlvList, String tag) {
		TlvNode target = new TlvNode();
		target.tag = tag;
		int index = Collections.binarySearch(tlvList, target);
		if (index >= 0) {
			return tlvList.get(index);
		} else {
			return new TlvNode();
		}
	}

	/**
	 * Depth-first and case-insensitive: each node is checked before its children and the first
	 * match is returned, or null if there is none. Unlike findTag, it needs no sort order.
	 */
	protected static TlvNode findTagRecursive(List<TlvNode> tlvList, String tag) {
		for (int i = 0; i < tlvList.size(); i++) {
			TlvNode tlv = tlvList.get(i);
			if (tlv.tag.equalsIgnoreCase(tag)) {
				return tlv;
			}

			if (tlv.constructed) {
				TlvNode result = findTagRecursive(tlv.children, tag);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Builds a hex TLV length field, padding the digits to an even count. Below 128 that is the
	 * short form, so 5 gives 05. Otherwise a prefix byte of 0x80 plus the number of length bytes
	 * comes first: 200 gives 81c8, and 300 gives 012c with the prefix 82, making 82012c.
	 * Integer.toString produces lowercase hex digits.
	 */
	protected static String encodeTlvLength(int length) {
		String byteStr = Integer.toString(length, 16);
		while (byteStr.length() % 2 != 0) {
			byteStr = "0" + byteStr;
		}
		if (length < 128) {
			return byteStr;
		} else {
			int lengthByteLength = byteStr.length() / 2;
			lengthByteLength |= 0x80;
			byteStr = Integer.toString(lengthByteLength, 16) + byteStr;
			return byteStr;
		}
	}

	/**
	 * Reverse of toCapk: the audio-jack controller takes CAPK records as CardConfig.
	 */
	protected static CardConfig toCardConfig(CAPK capk) {
		if (capk == null)
			return null;
		CardConfig config = new CardConfig();
		config.hashValue = capk.checksum;
		config.keyInfo = capk.exponent;
		config.mode = capk.index;
		config.typeCode = capk.location;
		config.extra = capk.modulus;
		config.serialNumber = capk.rid;
		config.code = capk.size;
		return config;
	}

	/**
	 * Switch keys of ControllerCallbackAdapter, one table per enum, indexed by ordinal. The n-th
	 * name gets key n; a constant not named keeps 0, which no case takes, so the adapter forwards
	 * null for it.
	 */
	private static int[] keys(Enum[] values, String... names) {
		// Each name is compared with every constant by exact name, and the constant takes the
		// name's position plus one. A name that matches no constant, or a null slot, leaves its
		// number unused. So in ERROR_KEYS UNKNOWN gets 1, TIMEOUT gets 3, the null reserves 4 and
		// DEVICE_BUSY gets 5. Inserting or reordering names renumbers every later key, which must
		// stay in step with the cases that read these keys.
		int[] table = new int[values.length];
		for (int i = 0; i < names.length; i++) {
			for (Enum value : values) {
				if (value.name().equals(names[i])) {
					table[value.ordinal()] = i + 1;
				}
			}
		}
		return table;
	}

	private static final int[] CHECK_CARD_MODE_KEYS = keys(CheckCardMode.values(), "SWIPE", "INSERT", "TAP",
			"SWIPE_OR_INSERT", "SWIPE_OR_TAP", "INSERT_OR_TAP", "SWIPE_OR_INSERT_OR_TAP", "MANUAL_PAN_ENTRY");
	private static final int[] AUTO_CONFIG_ERROR_KEYS = keys(BBDeviceController.AudioAutoConfigError.values(),
			"PHONE_NOT_SUPPORTED", "INTERRUPTED");
	private static final int[] BATTERY_STATUS_KEYS = keys(BBDeviceController.BatteryStatus.values(), "LOW", "CRITICALLY_LOW");
	private static final int[] ERROR_KEYS = keys(BBDeviceController.Error.values(), "UNKNOWN", "CMD_NOT_AVAILABLE",
			"TIMEOUT", null, "DEVICE_BUSY", "INPUT_INVALID", "INPUT_OUT_OF_RANGE", "INPUT_INVALID_FORMAT", null,
			"CASHBACK_NOT_SUPPORTED", "CRC_ERROR", "COMM_ERROR", "VOLUME_WARNING_NOT_ACCEPTED", "FAIL_TO_START_AUDIO",
			"COMM_LINK_UNINITIALIZED", "INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE", "USB_DEVICE_NOT_FOUND",
			"USB_DEVICE_PERMISSION_DENIED", "USB_NOT_SUPPORTED");
	private static final int[] DISPLAY_TEXT_KEYS = keys(DeviceBridge.DisplayText.values(), "AMOUNT", "AMOUNT_OK_OR_NOT",
			"APPROVED", "CALL_YOUR_BANK", "CANCEL_OR_ENTER", "CARD_ERROR", "DECLINED", "ENTER_AMOUNT", "ENTER_PIN",
			"INCORRECT_PIN", "INSERT_CARD", "NOT_ACCEPTED", "PIN_OK", "PLEASE_WAIT", "PROCESSING_ERROR", "REMOVE_CARD",
			"USE_CHIP_READER", "USE_MAG_STRIPE", "TRY_AGAIN", "REFER_TO_YOUR_PAYMENT_DEVICE", "TRANSACTION_TERMINATED",
			"WELCOME", "TRY_ANOTHER_INTERFACE", "PROCESSING", "ONLINE_REQUIRED", "CAPK_LOADING_FAILED",
			"PRESENT_ONLY_ONE_CARD", "LAST_PIN_TRY", "INSERT_OR_TAP_CARD", "SELECT_ACCOUNT", "APPROVED_PLEASE_SIGN",
			"TAP_CARD_AGAIN", "AUTHORISING", "INSERT_SWIPE_OR_TRY_ANOTHER_CARD", "INSERT_OR_SWIPE_CARD",
			"MULTIPLE_CARDS_DETECTED", "TIMEOUT", "APPLICATION_EXPIRED", "FINAL_CONFIRM", "SHOW_THANK_YOU",
			"PIN_TRY_LIMIT_EXCEEDED", "NOT_ICC_CARD", "CARD_INSERTED", "CARD_REMOVED", "NO_EMV_APPS");
	/**
	 * Four nulls reserve keys 7 to 10, so TAP_CARD_DETECTED gets 11 and MANUAL_PAN_ENTRY gets 12.
	 */
	private static final int[] CHECK_CARD_RESULT_KEYS = keys(CardCheckStatus.values(), "NONE", "INSERTED_CARD",
			"NOT_ICC", "BAD_SWIPE", "MCR", "MAG_HEAD_FAIL", null, null, null, null, "TAP_CARD_DETECTED", "MANUAL_PAN_ENTRY");
	private static final int[] TRANSACTION_RESULT_KEYS = keys(BBDeviceController.TransactionResult.values(), "APPROVED",
			"TERMINATED", "DECLINED", "CANCELED_OR_TIMEOUT", "CAPK_FAIL", "NOT_ICC", "CARD_BLOCKED", "DEVICE_ERROR",
			"CARD_NOT_SUPPORTED", "MISSING_MANDATORY_DATA", "NO_EMV_APPS", "INVALID_ICC_DATA", "CONDITION_NOT_SATISFIED",
			"APPLICATION_BLOCKED", "ICC_CARD_REMOVED", "CANCELED", "TIMEOUT");
	private static final int[] NFC_DETECT_CARD_RESULT_KEYS = keys(BBDeviceController.NfcDetectCardResult.values(),
			"WAITING_FOR_CARD", "CARD_DETECTED", "WAITING_CARD_REMOVAL", "CARD_REMOVED", "TIMEOUT",
			"CARD_NOT_SUPPORTED", "MULTIPLE_CARD_DETECTED");
	private static final int[] SESSION_ERROR_KEYS = keys(BBDeviceController.SessionError.values(),
			"FIRMWARE_NOT_SUPPORTED", "INVALID_SESSION", "INVALID_VENDOR_TOKEN", "SESSION_NOT_INITIALIZED");
	private static final int[] VAS_RESULT_KEYS = keys(BBDeviceController.VASResult.values(), "SUCCESS",
			"VAS_DATA_NOT_FOUND", "VAS_DATA_NOT_ACTIVATED", "USER_INTERVENTION_REQUIRED", "INCORRECT_COMMAND_DATA",
			"UNSUPPORTED_APP_VERSION", "NON_VAS_CARD_DETECTED");

	/**
	 * The getters return the shared arrays themselves, so a caller that writes into one changes it
	 * for every later caller.
	 */
	static int[] checkCardModeKeys() { return CHECK_CARD_MODE_KEYS; }
	static int[] autoConfigErrorKeys() { return AUTO_CONFIG_ERROR_KEYS; }
	static int[] batteryStatusKeys() { return BATTERY_STATUS_KEYS; }
	static int[] errorKeys() { return ERROR_KEYS; }
	static int[] displayTextKeys() { return DISPLAY_TEXT_KEYS; }
	static int[] checkCardResultKeys() { return CHECK_CARD_RESULT_KEYS; }
	static int[] transactionResultKeys() { return TRANSACTION_RESULT_KEYS; }
	static int[] nfcDetectCardResultKeys() { return NFC_DETECT_CARD_RESULT_KEYS; }
	static int[] sessionErrorKeys() { return SESSION_ERROR_KEYS; }
	static int[] vasResultKeys() { return VAS_RESULT_KEYS; }
}
