/*
 * Converts enum values between this package's DeviceBridge types and the BBDeviceController types.
 * Currency characters go outward to the controller through an explicit switch over an array,
 * terminal setting statuses come inward through an explicit switch with three renamed constants,
 * and the remaining map methods all go through byName, which pairs constants by exact name after
 * applying optional rename pairs. Every method is static and keeps no state; a null input returns
 * null, and a value with no partner returns null instead of throwing.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.CurrencyCharacterInput;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;

/**
 * The <code>EnumMapper</code> class maps enumerations of this package
 * to and from those in the BBDeviceController class.
 */
final class EnumMapper {

	/**
	 * currency character mapping; returns null if any input has no mapping
	 */
	protected static BBDeviceController.CurrencyCharacter[] toCurrencyCharacters(CurrencyCharacterInput[] currencyCharacterInput) {
		// A null array returns null, not an empty array; an empty array passes the loop untouched
		// and returns an empty result.
		if (currencyCharacterInput == null) {
			return null;
		}
		
		// The result has the same length and order as the input, so element i always maps input
		// element i.
		BBDeviceController.CurrencyCharacter[] currencyCharacters = new BBDeviceController.CurrencyCharacter[currencyCharacterInput.length];
		for (int i = 0; i < currencyCharacterInput.length; i++) {
			// A null element makes this enum switch throw NullPointerException, so callers must
			// pass arrays without null entries.
			switch (currencyCharacterInput[i]) {
			case A:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.A;
				break;
			case B:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.B;
				break;
			case C:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.C;
				break;
			case D:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.D;
				break;
			case E:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.E;
				break;
			case F:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.F;
				break;
			case G:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.G;
				break;
			case H:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.H;
				break;
			case I:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.I;
				break;
			case J:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.J;
				break;
			case K:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.K;
				break;
			case L:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.L;
				break;
			case M:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.M;
				break;
			case N:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.N;
				break;
			case O:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.O;
				break;
			case P:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.P;
				break;
			case Q:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Q;
				break;
			case R:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.R;
				break;
			case S:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.S;
				break;
			case T:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.T;
				break;
			case U:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.U;
				break;
			case V:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.V;
				break;
			case W:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.W;
				break;
			case X:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.X;
				break;
			case Y:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Y;
				break;
			case Z:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.Z;
				break;
			case RUPEE:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RUPEE;
				break;
			case YEN:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.YEN;
				break;
			case POUND:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.POUND;
				break;
			case EURO:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.EURO;
				break;
			case WON:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.WON;
				break;
			case DIRHAM:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
				break;
			case RIYAL:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RIYAL;
				break;
			case RIYAL_2:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
				break;
			case DOLLAR:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
				break;
			case SPACE:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.SPACE;
				break;
			case SLASH_AND_DOT:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
				break;
			case DOT:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.DOT;
				break;
			case YUAN:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.YUAN;
				break;
			case NEW_SHEKEL:
				currencyCharacters[i] = BBDeviceController.CurrencyCharacter.NEW_SHEKEL;
				break;
			// Reached only by an input constant not listed above; one such element discards the
			// whole partly filled array, so [A, EURO, unlisted] returns null rather than a
			// two-element prefix.
			default:
				return null;
			}
		}
		return currencyCharacters;
	}

	/**
	 * terminal setting result mapping
	 */
	protected static TagStatus toTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {
		if (terminalSettingStatus == null) {
			return null;
		}
		
		// Starts as null so that any status not listed below, and the default branch, return null.
		TagStatus terminalSettingResult = null;
		switch (terminalSettingStatus) {
		case SUCCESS:
			terminalSettingResult = TagStatus.SUCCESS;
			break;
		case TAG_NOT_FOUND:
			terminalSettingResult = TagStatus.TAG_NOT_FOUND;
			break;
		// Three statuses change name on the way in: LENGTH_INCORRECT becomes INVALID_LENGTH,
		// TLV_INCORRECT becomes INVALID_TLV_FORMAT and BOOTLOADER_NOT_SUPPORT becomes
		// BOOTLOADER_NOT_SUPPORTED; the rest keep their names.
		case LENGTH_INCORRECT:
			terminalSettingResult = TagStatus.INVALID_LENGTH;
			break;
		case TLV_INCORRECT:
			terminalSettingResult = TagStatus.INVALID_TLV_FORMAT;
			break;
		case BOOTLOADER_NOT_SUPPORT:
			terminalSettingResult = TagStatus.BOOTLOADER_NOT_SUPPORTED;
			break;
		case TAG_NOT_ALLOWED_TO_ACCESS:
			terminalSettingResult = TagStatus.TAG_NOT_ALLOWED_TO_ACCESS;
			break;
		case USER_DEFINED_DATA_NOT_ENALBLED:
			terminalSettingResult = TagStatus.USER_DEFINED_DATA_NOT_ENALBLED;
			break;
		case TAG_NOT_WRITTEN_CORRECTLY:
			terminalSettingResult = TagStatus.TAG_NOT_WRITTEN_CORRECTLY;
			break;
		case INVALID_VALUE:
			terminalSettingResult = TagStatus.INVALID_VALUE;
			break;
		default:
			break;
		}
		return terminalSettingResult;
	}
	

	/*
	 * The controller's enums to this package's, for DeviceListenerBridge. Constants pair by name,
	 * except the renames listed with each; a constant without a partner maps to null, as null does.
	 */

	protected static CheckCardModeInput mapCheckCardMode(BBDeviceController.CheckCardMode value) {
		// Pure name pairing: a controller mode whose name is missing from CheckCardModeInput
		// yields null.
		return byName(CheckCardModeInput.class, value);
	}

	protected static ReceiptType mapCheckCardResult(BBDeviceController.CheckCardResult value) {
		// MSR is the only rename, so CheckCardResult.MSR becomes ReceiptType.MCR; every other
		// result needs a ReceiptType constant of the same name or maps to null.
		return byName(ReceiptType.class, value, "MSR", "MCR");
	}

	protected static TransactionResult mapTransactionResult(BBDeviceController.TransactionResult value) {
		return byName(TransactionResult.class, value);
	}

	protected static PinEntryResult mapPinEntryResult(BBDeviceController.PinEntryResult value) {
		return byName(PinEntryResult.class, value);
	}

	protected static PrintResult mapPrintResult(BBDeviceController.PrintResult value) {
		return byName(PrintResult.class, value);
	}

	protected static TagStatus mapTerminalSettingStatus(TerminalSettingStatus value) {
		// Goes through the explicit switch instead of byName so the three renamed statuses still
		// map; plain name matching would turn them into null.
		return toTerminalSettingResult(value);
	}

	protected static PhoneEntryResult mapPhoneEntryResult(BBDeviceController.PhoneEntryResult value) {
		return byName(PhoneEntryResult.class, value);
	}

	protected static PinEntrySource mapPinEntrySource(BBDeviceController.PinEntrySource value) {
		return byName(PinEntrySource.class, value);
	}

	protected static DisplayText mapDisplayText(BBDeviceController.DisplayText value) {
		// PRESENT_CARD is shown as INSERT_OR_TAP_CARD and PRESENT_CARD_AGAIN as TAP_CARD_AGAIN;
		// other texts pair by name.
		return byName(DisplayText.class, value, "PRESENT_CARD", "INSERT_OR_TAP_CARD", "PRESENT_CARD_AGAIN", "TAP_CARD_AGAIN");
	}

	protected static BatteryLevel mapBatteryStatus(BBDeviceController.BatteryStatus value) {
		return byName(BatteryLevel.class, value);
	}

	protected static ErrorCode mapError(BBDeviceController.Error value) {
		// Both INPUT_OUT_OF_RANGE and INPUT_INVALID_FORMAT collapse to INPUT_INVALID, so the
		// resulting ErrorCode no longer tells which one occurred; the two other pairs are
		// one-to-one renames.
		return byName(ErrorCode.class, value, "INPUT_OUT_OF_RANGE", "INPUT_INVALID", "INPUT_INVALID_FORMAT", "INPUT_INVALID",
				"FAIL_TO_START_BT", "FAIL_TO_START_BTV2", "INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE", "INVALID_FUNCTION_IN_CURRENT_MODE");
	}

	/**
	 * renames: pairs of (controller name, name here).
	 */
	private static <E extends Enum<E>> E byName(Class<E> type, Enum<?> value, String... renames) {
		// Checked first because value.name() below would throw on null.
		if (value == null) {
			return null;
		}
		// Matching uses name(), the declared constant name, so it is exact and case-sensitive.
		String name = value.name();
		// Walks renames two at a time; the i + 1 bound skips a trailing unpaired entry. A match
		// replaces name and later pairs test the new name, so pair order matters: with
		// INPUT_OUT_OF_RANGE, the pair at i = 0 sets INPUT_INVALID and the pairs at i = 2, 4 and 6
		// no longer match.
		for (int i = 0; i + 1 < renames.length; i += 2) {
			if (renames[i].equals(name)) {
				name = renames[i + 1];
			}
		}
		try {
			// Enum.valueOf throws IllegalArgumentException when type has no constant of that name;
			// catching it turns an unpartnered controller constant into null.
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
