package com.bbpos.bbdevice;

import com.bbpos.audiocodec.CardConfig;
import com.bbpos.audiocodec.CardEntryMode;
import com.bbpos.audiocodec.TlvStatus;
import com.bbpos.audiocodec.TransactionType2;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

class DeviceDataConverter {
	/**
	 * Field-by-field copy; null in gives null out.
	 */
	protected static CAPK toCapk(CardConfig config) {
		if (config == null)
			return null;
		CAPK obj = new CAPK();
		obj.checksum = config.checksum;
		obj.exponent = config.exponent;
		obj.index = config.index;
		obj.location = config.location;
		obj.modulus = config.modulus;
		obj.rid = config.rid;
		obj.size = config.size;
		return obj;
	}

	/**
	 * Null input or a constant with no case below gives null.
	 */
	protected static TransactionType2 toTransactionTypeValue(TransactionType transactionType) {
		if (transactionType == null)
			return null;
		TransactionType2 tt2 = null;
		switch (transactionType) {
			case GOODS:
				tt2 = TransactionType2.GOODS;
				break;
			case SERVICES:
				tt2 = TransactionType2.SERVICES;
				break;
			case CASHBACK:
				tt2 = TransactionType2.CASHBACK;
				break;
			case INQUIRY:
				tt2 = TransactionType2.INQUIRY;
				break;
			case TRANSFER:
				tt2 = TransactionType2.TRANSFER;
				break;
			case PAYMENT:
				tt2 = TransactionType2.PAYMENT;
				break;
			case REFUND:
				tt2 = TransactionType2.REFUND;
				break;
			default:
				break;
		}
		return tt2;
	}

	/**
	 * Null input or a constant with no case below gives null.
	 */
	protected static CardEntryMode toCheckCardModeValue(CheckCardMode checkCardMode) {
		if (checkCardMode == null)
			return null;
		CardEntryMode cem = null;
		switch (checkCardMode) {
			case SWIPE_OR_INSERT:
				cem = CardEntryMode.SWIPE_OR_INSERT;
				break;
			case SWIPE:
				cem = CardEntryMode.SWIPE;
				break;
			case INSERT:
				cem = CardEntryMode.INSERT;
				break;
			case TAP:
				cem = CardEntryMode.TAP;
				break;
			case SWIPE_OR_TAP:
				cem = CardEntryMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				cem = CardEntryMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				cem = CardEntryMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				cem = CardEntryMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
		}
		return cem;
	}

	/**
	 * Null input or a constant with no case below gives null.
	 */
	protected static TerminalSettingStatus toTerminalSettingStatus(TlvStatus tlvStatus) {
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

	protected static Hashtable convertTerminalSettings(Hashtable terminalSettings) {
		Hashtable result = new Hashtable();
		Object[] keys = terminalSettings.keySet().toArray();
		// Keys must be mutually comparable for the sort, and are cast to String.
		Arrays.sort(keys);
		for (Object key : keys) {
			// Hashtable rejects null values, so a status with no counterpart in
			// toTerminalSettingStatus throws here.
			result.put((String) key, toTerminalSettingStatus((TlvStatus) terminalSettings.get(key)));
		}
		return result;
	}

	protected static Hashtable convertSettings(Hashtable settings) {
		Hashtable result = new Hashtable();
		Object[] keys = settings.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			// Values that are neither String nor TlvStatus are dropped.
			if (settings.get(key) instanceof String) {
				result.put((String) key, (String) settings.get(key));
			} else if (settings.get(key) instanceof TlvStatus) {
				result.put((String) key, toTerminalSettingStatus((TlvStatus) settings.get(key)));
			}
		}
		return result;
	}

	protected static Hashtable parseTags(String decodeData) {
		Hashtable result = new Hashtable();

		List<TlvNode> tlvList;
		if ((tlvList = decodeTlv(decodeData)) == null) {
			return result;
		}
		for (int i = 0; i < tlvList.size(); i++) {
			TlvNode thisTlv = tlvList.get(i);

			// Every node is stored under its hex tag in both upper and lower case, with an
			// upper-cased value; the named keys below get the value as converted.
			result.put(thisTlv.tag.toUpperCase(Locale.ENGLISH), thisTlv.value.toUpperCase(Locale.ENGLISH));
			result.put(thisTlv.tag.toLowerCase(Locale.ENGLISH), thisTlv.value.toUpperCase(Locale.ENGLISH));

			String tagKey = null;

			if (thisTlv.tag.equalsIgnoreCase("99")) {
				tagKey = "epb";
			} else if (thisTlv.tag.equalsIgnoreCase("C0")) {
				tagKey = "onlineMessageKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("C1")) {
				tagKey = "onlinePinKsn";
			} else if (thisTlv.tag.equalsIgnoreCase("C2")) {
				tagKey = "encOnlineMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("C3")) {
				// C3 is named from the other tags present anywhere in the tree: batchKsn when C5
				// exists, else reversalKsn when C6 exists, else only the hex keys are kept.
				if (findTagRecursive(tlvList, "C5") != null) {
					tagKey = "batchKsn";
				} else if (findTagRecursive(tlvList, "C6") != null) {
					tagKey = "reversalKsn";
				} else {
					continue;
				}
			} else if (thisTlv.tag.equalsIgnoreCase("C4") || thisTlv.tag.equalsIgnoreCase("DF03")) {
				tagKey = "maskedPAN";
				// Trailing F padding is stripped for the named key only, since the hex keys were
				// stored before this.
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
				// CA is stored under two names.
				result.put("randomNumber", thisTlv.value);
			} else if (thisTlv.tag.equalsIgnoreCase("CB") || thisTlv.tag.equalsIgnoreCase("DF41")) {
				tagKey = "finalMessage";
			} else if (thisTlv.tag.equalsIgnoreCase("CC")) {
				tagKey = "serviceCode";
				// Keeps the first three characters; a shorter value throws here and is not caught.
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

			// Several tags share a name, such as CC and 5F30 for serviceCode, so the later one in
			// sorted order wins. Only top-level nodes are named.
			result.put(tagKey, thisTlv.value);
		}

		return result;
	}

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
	 * Returns null only when the hex conversion throws; parseTlvList itself does not throw.
	 */
	protected static List decodeTlv(String data) {
		try {
			return parseTlvList(CommandUtil.hexStringToByteArray(data));
		} catch (Exception e) {
		}
		return null;
	}

	private static List parseTlvList(byte[] data) {
		List<TlvNode> tlvList = new ArrayList<TlvNode>();
		try {
			int index = 0;
			while (index < data.length) {
				boolean constructed = false;
				byte[] tagBytes = null;
				byte[] lengthBytes = null;
				byte[] valueBytes = null;
				// Bit 0x20 of the first tag byte marks a constructed node, whose value is parsed
				// again as a nested list.
				if ((byte) (data[index] & (byte) 0x20) == (byte) 0x20) {
					constructed = true;
				}
				// Low five bits all set mean the tag continues; every following byte with the high
				// bit set adds one more tag byte, and the first byte without it ends the tag.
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

					// A single 0x00 tag byte stops parsing, so trailing zero padding is not read
					// as nodes.
					if (tagBytes[0] == 0x00) {
						break;
					}
				}
				// With the high bit set, the low seven bits give how many length bytes follow,
				// e.g. 0x81 0xC8 means one byte, length 200.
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
				// A length over 100000 ends parsing and returns only the nodes read so far.
				if (length > 100000) {
					return tlvList;
				}
				valueBytes = new byte[length];
				System.arraycopy(data, index, valueBytes, 0, valueBytes.length);
				index += valueBytes.length;

				TlvNode newTlv = new TlvNode();
				newTlv.tag = CommandUtil.toHexString(tagBytes);
				newTlv.length = CommandUtil.toHexString(lengthBytes);
				newTlv.value = CommandUtil.toHexString(valueBytes);
				newTlv.constructed = constructed;
				if (constructed) {
					newTlv.children = parseTlvList(valueBytes);
				}
				tlvList.add(newTlv);
			}

			// Sorting lets findTag use binary search, which needs this same ordering.
			Collections.sort(tlvList);

			return tlvList;
		} catch (Exception e) {
		}

		return tlvList;
	}

	/**
	 * E.g. 0x82 0x01 0x2C gives 300; a single byte below 0x80 is the length itself.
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
	 * Expects a list sorted as parseTlvList leaves it. A missing tag gives an empty node, never
	 * null.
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
	 * Depth-first and case-insensitive; returns null when no node matches.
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
	 * Lowercase hex padded to whole bytes; from 128 a count byte is prefixed, e.g. 5 gives "05",
	 * 200 gives "81c8", 300 gives "82012c".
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
}
