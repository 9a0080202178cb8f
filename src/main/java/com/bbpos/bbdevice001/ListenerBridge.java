/*
 * Receives every callback of the card reader SDK's BBDeviceControllerListener and relays the ones
 * this layer uses to the DeviceBridge given at construction. A callback that carries an SDK enum
 * converts it in a switch into DeviceBridge's own enum for the same role. It passes null when the
 * SDK value is null or has no case. Tables, strings, flags and lists go through as the same
 * objects received. Bluetooth connections are split into low-energy and classic paths, and
 * terminal-setting statuses go through EnumMapper. Callbacks this layer ignores have empty bodies,
 * and apart from the bridge reference the class holds no state.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatus;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone;
import com.bbpos.bbdevice.BBDeviceController.DisplayPromptResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.FunctionKey;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Declared final with every method final, so no subclass can change the mapping. The protected
 * constructor limits creation to this package.
 */
final class ListenerBridge implements BBDeviceControllerListener {

	/**
	 * Target of every relayed callback, set once in the constructor. In onBTConnected the
	 * parameter is also named device, so this.device is needed there to reach the bridge.
	 */
	private DeviceBridge device;

	protected ListenerBridge(DeviceBridge context) {
		this.device = context;
	}

	/**
	 * Maps the reader's waiting mode to DeviceBridge.CheckCardModeInput with the same constant
	 * name, e.g. SWIPE_OR_TAP becomes CheckCardModeInput.SWIPE_OR_TAP. A null option, or an SDK
	 * constant with no case, leaves mode null, and notifyCheckCardMode is still called with that
	 * null.
	 */
	@Override
	public final void onWaitingForCard(CheckCardMode option) {
		DeviceBridge.CheckCardModeInput mode = null;
		if (option != null) {
			switch (option) {
			case SWIPE_OR_INSERT:
				mode = DeviceBridge.CheckCardModeInput.SWIPE_OR_INSERT;
				break;
			case SWIPE:
				mode = DeviceBridge.CheckCardModeInput.SWIPE;
				break;
			case INSERT:
				mode = DeviceBridge.CheckCardModeInput.INSERT;
				break;
			case TAP:
				mode = DeviceBridge.CheckCardModeInput.TAP;
				break;
			case SWIPE_OR_TAP:
				mode = DeviceBridge.CheckCardModeInput.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				mode = DeviceBridge.CheckCardModeInput.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				mode = DeviceBridge.CheckCardModeInput.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				mode = DeviceBridge.CheckCardModeInput.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
			}
		}
		this.device.notifyCheckCardMode(mode);
	}

	@Override
	public final void onWaitingReprintOrPrintNext() {
		// do nothing
	}

	@Override
	public final void onBTReturnScanResults(List deviceList) {
		// do nothing
	}

	/**
	 * Chooses the DeviceBridge connect handler. On API 18 or higher, when the package manager
	 * reports the Bluetooth LE feature, the device type decides: DEVICE_TYPE_LE goes to
	 * onBluetoothLeConnected, while classic, dual and unknown go to onBluetoothConnected. On older
	 * systems or without LE support, every connection goes to onBluetoothConnected.
	 */
	@Override
	public final void onBTConnected(BluetoothDevice device) {

		// The SDK_INT test comes first, and && short-circuits, so BluetoothDevice.getType, which
		// exists only from API 18, is never called on older platforms.
		if (Build.VERSION.SDK_INT >= 18 && this.device.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			// BLE devices go to onBluetoothLeDevice, all other device types to onBluetoothDevice
			if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
				// Here the bare device is the BluetoothDevice parameter, and this.device is the
				// bridge.
				this.device.onBluetoothLeConnected(device);
			} else if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
				this.device.onBluetoothConnected(device);
			} else if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
				this.device.onBluetoothConnected(device);
			} else if (device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
				// A type value other than these four constants matches no branch, so no connect
				// handler runs for it.
				this.device.onBluetoothConnected(device);
			}
		} else {
			this.device.onBluetoothConnected(device);
		}
	}

	/**
	 * Disconnection, scan stop and scan timeout are not relayed, so DeviceBridge learns of none of
	 * them through this listener.
	 */
	@Override
	public final void onBTDisconnected() {
		// do nothing
	}

	@Override
	public final void onBTScanStopped() {
		// do nothing
	}

	@Override
	public final void onBTScanTimeout() {
		// do nothing
	}

	/**
	 * Maps the card-detection outcome to DeviceBridge.ReceiptType and passes it with the SDK's
	 * decodeData table. A null or unmapped outcome still produces a call, with a null type and the
	 * original table.
	 */
	@Override
	public final void onReturnCheckCardResult(CheckCardResult cardResult, Hashtable decodeData) {
		DeviceBridge.ReceiptType result = null;
		if (cardResult != null) {
			switch (cardResult) {
			case NO_CARD:
				result = DeviceBridge.ReceiptType.NO_CARD;
				break;
			case INSERTED_CARD:
				result = DeviceBridge.ReceiptType.INSERTED_CARD;
				break;
			case NOT_ICC:
				result = DeviceBridge.ReceiptType.NOT_ICC;
				break;
			case BAD_SWIPE:
				result = DeviceBridge.ReceiptType.BAD_SWIPE;
				break;
			// MSR is the only constant in this switch whose name changes: it arrives as
			// ReceiptType.MCR, so receivers must match MCR to see this outcome.
			case MSR:
				result = DeviceBridge.ReceiptType.MCR;
				break;
			case MAG_HEAD_FAIL:
				result = DeviceBridge.ReceiptType.MAG_HEAD_FAIL;
				break;
			case USE_ICC_CARD:
				result = DeviceBridge.ReceiptType.USE_ICC_CARD;
				break;
			case TAP_CARD_DETECTED:
				result = DeviceBridge.ReceiptType.TAP_CARD_DETECTED;
				break;
			case MANUAL_PAN_ENTRY:
				result = DeviceBridge.ReceiptType.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
			}
		}
		this.device.notifyReceiptData(result, decodeData);
	}

	/**
	 * Several results are routed to generically named bridge methods. This pairing (cancel result
	 * to notifyFlag, device info to notifyTable) is the only record of which SDK event each of
	 * them carries.
	 */
	@Override
	public final void onReturnCancelCheckCardResult(boolean isSuccess) {

		device.notifyFlag(isSuccess);
	}

	@Override
	public final void onReturnDeviceInfo(Hashtable initResult) {
		device.notifyTable(initResult);
	}

	/**
	 * Maps the final transaction outcome one-for-one to DeviceBridge.TransactionResult under
	 * identical names. CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT stay three separate values. A
	 * null or unlisted SDK outcome reaches notifyTransactionResult as null.
	 */
	@Override
	public final void onReturnTransactionResult(TransactionResult transactionResult) {
		DeviceBridge.TransactionResult outcome = null;
		if (transactionResult != null) {
			switch (transactionResult) {
			case APPROVED:
				outcome = DeviceBridge.TransactionResult.APPROVED;
				break;
			case TERMINATED:
				outcome = DeviceBridge.TransactionResult.TERMINATED;
				break;
			case DECLINED:
				outcome = DeviceBridge.TransactionResult.DECLINED;
				break;
			case CANCELED_OR_TIMEOUT:
				outcome = DeviceBridge.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				outcome = DeviceBridge.TransactionResult.CAPK_FAIL;
				break;
			case NOT_ICC:
				outcome = DeviceBridge.TransactionResult.NOT_ICC;
				break;
			case SELECT_APP_FAIL:
				outcome = DeviceBridge.TransactionResult.SELECT_APP_FAIL;
				break;
			case DEVICE_ERROR:
				outcome = DeviceBridge.TransactionResult.DEVICE_ERROR;
				break;
			case APPLICATION_BLOCKED:
				outcome = DeviceBridge.TransactionResult.APPLICATION_BLOCKED;
				break;
			case ICC_CARD_REMOVED:
				outcome = DeviceBridge.TransactionResult.ICC_CARD_REMOVED;
				break;
			case CARD_BLOCKED:
				outcome = DeviceBridge.TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				outcome = DeviceBridge.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				outcome = DeviceBridge.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case INVALID_ICC_DATA:
				outcome = DeviceBridge.TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				outcome = DeviceBridge.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NO_EMV_APPS:
				outcome = DeviceBridge.TransactionResult.NO_EMV_APPS;
				break;
			case CANCELED:
				outcome = DeviceBridge.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				outcome = DeviceBridge.TransactionResult.TIMEOUT;
				break;
			default:
				break;
			}
		}
		device.notifyTransactionResult(outcome);
	}

	/**
	 * Batch data and the reversal TLV in the next method both go to notifyMessage, so the receiver
	 * cannot tell them apart by the method called.
	 */
	@Override
	public final void onReturnBatchData(String data) {
		device.notifyMessage(data);
	}

	@Override
	public final void onReturnReversalData(String tlv) {

		device.notifyMessage(tlv);

	}

	@Override
	public final void onReturnAmountConfirmResult(boolean isSuccess) {

		device.notifyConfirmed(isSuccess);
	}

	/**
	 * Maps the PIN entry outcome to DeviceBridge.PinEntryResult. The callback table is forwarded
	 * alongside it, even when the outcome maps to null.
	 */
	@Override
	public final void onReturnPinEntryResult(PinEntryResult entryResult, Hashtable callback) {
		DeviceBridge.PinEntryResult outcome = null;
		if (entryResult != null) {
			switch (entryResult) {
			case ENTERED:
				outcome = DeviceBridge.PinEntryResult.ENTERED;
				break;
			case BYPASS:
				outcome = DeviceBridge.PinEntryResult.BYPASS;
				break;
			case CANCEL:
				outcome = DeviceBridge.PinEntryResult.CANCEL;
				break;
			case TIMEOUT:
				outcome = DeviceBridge.PinEntryResult.TIMEOUT;
				break;
			case WRONG_PIN_LENGTH:
				outcome = DeviceBridge.PinEntryResult.WRONG_PIN_LENGTH;
				break;
			case INCORRECT_PIN:
				outcome = DeviceBridge.PinEntryResult.INCORRECT_PIN;
				break;
			default:
				break;
			}
		}
		device.notifyPinEntry(outcome, callback);
	}

	/**
	 * Maps the printer outcome to DeviceBridge.PrintResult with the same five names. Anything
	 * else, including null, is sent as null.
	 */
	@Override
	public final void onReturnPrintResult(PrintResult printResult) {
		DeviceBridge.PrintResult result = null;
		if (printResult != null) {
			switch (printResult) {
			case SUCCESS:
				result = DeviceBridge.PrintResult.SUCCESS;
				break;
			case NO_PAPER_OR_COVER_OPENED:
				result = DeviceBridge.PrintResult.NO_PAPER_OR_COVER_OPENED;
				break;
			case WRONG_PRINTER_COMMAND:
				result = DeviceBridge.PrintResult.WRONG_PRINTER_COMMAND;
				break;
			case OVERHEAT:
				result = DeviceBridge.PrintResult.OVERHEAT;
				break;
			case PRINTER_ERROR:
				result = DeviceBridge.PrintResult.PRINTER_ERROR;
				break;
			default:
				break;
			}
		}
		device.notifyPrintResult(result);
	}

	@Override
	public final void onReturnAmount(Hashtable decodeData) {

		device.notifyDataTable(decodeData);
	}

	/**
	 * Both terminal-setting callbacks use EnumMapper.toTerminalSettingResult, so the update and
	 * read paths translate a status the same way. The read path also forwards the setting string.
	 */
	@Override
	public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
		device.notifyTerminalStatus(EnumMapper.toTerminalSettingResult(status));
	}

	@Override
	public final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String terminalSetting) {
		device.notifyTerminalResult(EnumMapper.toTerminalSettingResult(status), terminalSetting);
	}

	@Override
	public final void onReturnEnableInputAmountResult(boolean isSuccess) {
		device.notifyEnabled(isSuccess);
	}

	/**
	 * The disable-amount-input result goes to notifyCloseResult, while the matching enable result
	 * above goes to notifyEnabled.
	 */
	@Override
	public final void onReturnDisableInputAmountResult(boolean isSuccess) {
		device.notifyCloseResult(isSuccess);
	}

	/**
	 * Maps the phone entry outcome to DeviceBridge.PhoneEntryResult. The phone number string is
	 * forwarded even when the outcome is null, for example on an unlisted SDK value.
	 */
	@Override
	public final void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber) {
		DeviceBridge.PhoneEntryResult outcome = null;
		if (result != null) {
			switch (result) {
			case ENTERED:
				outcome = DeviceBridge.PhoneEntryResult.ENTERED;
				break;
			case TIMEOUT:
				outcome = DeviceBridge.PhoneEntryResult.TIMEOUT;
				break;
			case CANCEL:
				outcome = DeviceBridge.PhoneEntryResult.CANCEL;
				break;
			case WRONG_LENGTH:
				outcome = DeviceBridge.PhoneEntryResult.WRONG_LENGTH;
				break;
			case BYPASS:
				outcome = DeviceBridge.PhoneEntryResult.BYPASS;
				break;
			default:
				break;
			}
		}
		device.notifyPhoneEntry(outcome, phoneNumber);
	}

	/**
	 * EMV card data, EMV card number and encrypt-data results go to notifyFlagNotice,
	 * notifyFlagReply and notifyFlagResult, each with the success flag first. The string or table
	 * is passed even when isSuccess is false.
	 */
	@Override
	public final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
		device.notifyFlagNotice(isSuccess, cardData);
	}

	@Override
	public final void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		device.notifyFlagReply(isSuccess, cardNumber);
	}

	@Override
	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
		device.notifyFlagResult(isSuccess, data);
	}

	@Override
	public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int power) {
		// do nothing
	}

	@Override
	public final void onReturnPowerOffIccResult(boolean isSuccess) {
		// do nothing
	}

	/**
	 * The SDK's application list is handed over as the same object, with a constant false second
	 * argument.
	 */
	@Override
	public final void onRequestSelectApplication(ArrayList applicationList) {
		device.notifyListFlag(applicationList, false);
	}

	/**
	 * An amount request carries no data and reaches DeviceBridge as notifyWaiting.
	 */
	@Override
	public final void onRequestSetAmount() {
		device.notifyWaiting();
	}

	/**
	 * Only the PHONE and KEYPAD sources are mapped. A null or other source is sent to
	 * notifyPinEntrySource as null.
	 */
	@Override
	public final void onRequestPinEntry(PinEntrySource pinEntrySource) {
		DeviceBridge.PinEntrySource source = null;
		if (pinEntrySource != null) {
			switch (pinEntrySource) {
			case PHONE:
				source = DeviceBridge.PinEntrySource.PHONE;
				break;
			case KEYPAD:
				source = DeviceBridge.PinEntrySource.KEYPAD;
				break;
			default:
				break;
			}
		}
		device.notifyPinEntrySource(source);
	}

	/**
	 * The TLV for online processing is passed as received to notifyPrompt.
	 */
	@Override
	public final void onRequestOnlineProcess(String tlv) {
		device.notifyPrompt(tlv);
	}

	/**
	 * The SDK supplies no data with this request. No time value is produced here; notifyInfoText
	 * is called with a fixed empty string.
	 */
	@Override
	public final void onRequestTerminalTime() {
		device.notifyInfoText("");
	}

	@Override
	public final void onReturnDisableAccountSelectionResult(boolean isSuccess) {
		// do nothing
	}

	@Override
	public final void onReturnEnableAccountSelectionResult(boolean isSuccess) {
		// do nothing
	}

	/**
	 * Most prompts map to a DisplayText of the same name. Two are renamed: PRESENT_CARD becomes
	 * INSERT_OR_TAP_CARD, and PRESENT_CARD_AGAIN becomes TAP_CARD_AGAIN. A null or unlisted prompt
	 * is sent to notifyDisplayText as null.
	 */
	@Override
	public final void onRequestDisplayText(DisplayText displayText) {
		DeviceBridge.DisplayText message = null;
		if (displayText != null) {
			switch (displayText) {
			case APPROVED:
				message = DeviceBridge.DisplayText.APPROVED;
				break;
			case CALL_YOUR_BANK:
				message = DeviceBridge.DisplayText.CALL_YOUR_BANK;
				break;
			case DECLINED:
				message = DeviceBridge.DisplayText.DECLINED;
				break;
			case ENTER_AMOUNT:
				message = DeviceBridge.DisplayText.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				message = DeviceBridge.DisplayText.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				message = DeviceBridge.DisplayText.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				message = DeviceBridge.DisplayText.INSERT_CARD;
				break;
			case NOT_ACCEPTED:
				message = DeviceBridge.DisplayText.NOT_ACCEPTED;
				break;
			case PIN_OK:
				message = DeviceBridge.DisplayText.PIN_OK;
				break;
			case PLEASE_WAIT:
				message = DeviceBridge.DisplayText.PLEASE_WAIT;
				break;
			case REMOVE_CARD:
				message = DeviceBridge.DisplayText.REMOVE_CARD;
				break;
			case USE_MAG_STRIPE:
				message = DeviceBridge.DisplayText.USE_MAG_STRIPE;
				break;
			case TRY_AGAIN:
				message = DeviceBridge.DisplayText.TRY_AGAIN;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				message = DeviceBridge.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case TRANSACTION_TERMINATED:
				message = DeviceBridge.DisplayText.TRANSACTION_TERMINATED;
				break;
			case PROCESSING:
				message = DeviceBridge.DisplayText.PROCESSING;
				break;
			case LAST_PIN_TRY:
				message = DeviceBridge.DisplayText.LAST_PIN_TRY;
				break;
			case PRESENT_CARD:
				message = DeviceBridge.DisplayText.INSERT_OR_TAP_CARD;
				break;
			case SELECT_ACCOUNT:
				message = DeviceBridge.DisplayText.SELECT_ACCOUNT;
				break;
			case APPROVED_PLEASE_SIGN:
				message = DeviceBridge.DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case PRESENT_CARD_AGAIN:
				message = DeviceBridge.DisplayText.TAP_CARD_AGAIN;
				break;
			case AUTHORISING:
				message = DeviceBridge.DisplayText.AUTHORISING;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				message = DeviceBridge.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				message = DeviceBridge.DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case MULTIPLE_CARDS_DETECTED:
				message = DeviceBridge.DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case TIMEOUT:
				message = DeviceBridge.DisplayText.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				message = DeviceBridge.DisplayText.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				message = DeviceBridge.DisplayText.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				message = DeviceBridge.DisplayText.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				message = DeviceBridge.DisplayText.PIN_TRY_LIMIT_EXCEEDED;
				break;
			default:
				break;
			}
		}
		device.notifyDisplayText(message);
	}

	/**
	 * A clear-display request becomes notifyCleared, and the final-confirm request below becomes
	 * notifyReturned. Neither carries data.
	 */
	@Override
	public final void onRequestClearDisplay() {
		device.notifyCleared();
	}

	@Override
	public final void onRequestFinalConfirm() {
		device.notifyReturned();
	}

	/**
	 * The receipt index and reprint flag are forwarded in the same order. The request, cancel and
	 * end of print data reach DeviceBridge as notifyDeviceFlag, notifyEjected and notifyCompleted.
	 */
	@Override
	public final void onRequestPrintData(int index, boolean isReprint) {
		device.notifyDeviceFlag(index, isReprint);
	}

	@Override
	public final void onPrintDataCancelled() {
		device.notifyEjected();
	}

	@Override
	public final void onPrintDataEnd() {
		device.notifyCompleted();
	}

	/**
	 * Only LOW and CRITICALLY_LOW are mapped. Any other status, or null, arrives at
	 * notifyBatteryLevel as null.
	 */
	@Override
	public final void onBatteryLow(BatteryStatus batteryStatus) {
		DeviceBridge.BatteryLevel level = null;
		if (batteryStatus != null) {
			switch (batteryStatus) {
			case LOW:
				level = DeviceBridge.BatteryLevel.LOW;
				break;
			case CRITICALLY_LOW:
				level = DeviceBridge.BatteryLevel.CRITICALLY_LOW;
				break;
			default:
				break;
			}
		}
		device.notifyBatteryLevel(level);
	}

	@Override
	public final void onAudioDevicePlugged() {
		// do nothing
	}

	@Override
	public final void onAudioDeviceUnplugged() {
		// do nothing

	}

	/**
	 * INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT and INPUT_INVALID all become
	 * ErrorCode.INPUT_INVALID, so only the message string still tells them apart. FAIL_TO_START_BT
	 * is reported as FAIL_TO_START_BTV2, and INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE as
	 * INVALID_FUNCTION_IN_CURRENT_MODE. A null or unlisted error is forwarded as a null code with
	 * the message.
	 */
	@Override
	public final void onError(Error error, String message) {
		DeviceBridge.ErrorCode code = null;
		if (error != null) {
			switch (error) {
			case UNKNOWN:
				code = DeviceBridge.ErrorCode.UNKNOWN;
				break;
			case CMD_NOT_AVAILABLE:
				code = DeviceBridge.ErrorCode.CMD_NOT_AVAILABLE;
				break;
			case TIMEOUT:
				code = DeviceBridge.ErrorCode.TIMEOUT;
				break;
			case DEVICE_BUSY:
				code = DeviceBridge.ErrorCode.DEVICE_BUSY;
				break;
			case INPUT_OUT_OF_RANGE:
				code = DeviceBridge.ErrorCode.INPUT_INVALID;
				break;
			case INPUT_INVALID_FORMAT:
				code = DeviceBridge.ErrorCode.INPUT_INVALID;
				break;
			case INPUT_INVALID:
				code = DeviceBridge.ErrorCode.INPUT_INVALID;
				break;
			case CRC_ERROR:
				code = DeviceBridge.ErrorCode.CRC_ERROR;
				break;
			case COMM_ERROR:
				code = DeviceBridge.ErrorCode.COMM_ERROR;
				break;
			case FAIL_TO_START_BT:
				code = DeviceBridge.ErrorCode.FAIL_TO_START_BTV2;
				break;
			case FAIL_TO_START_AUDIO:
				code = DeviceBridge.ErrorCode.FAIL_TO_START_AUDIO;
				break;
			case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
				code = DeviceBridge.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
				break;
			case COMM_LINK_UNINITIALIZED:
				code = DeviceBridge.ErrorCode.COMM_LINK_UNINITIALIZED;
				break;
			case BTV4_NOT_SUPPORTED:
				code = DeviceBridge.ErrorCode.BTV4_NOT_SUPPORTED;
				break;
			case FAIL_TO_START_SERIAL:
				code = DeviceBridge.ErrorCode.FAIL_TO_START_SERIAL;
				break;
			default:
				break;
			}
		}
		device.notifyErrorCode(code, message);
	}

	/**
	 * The PIN encryption result goes to notifyFlagSnapshot, with the data table passed whether or
	 * not isSuccess is true.
	 */
	@Override
	public final void onReturnEncryptPinResult(boolean isSuccess, Hashtable data) {

		device.notifyFlagSnapshot(isSuccess, data);
	}

	@Override
	public final void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int selectedIndex) {
		// do nothing
	}

	@Override
	public final void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnCAPKDetail(CAPK capk) {
		// do nothing
	}

	@Override
	public final void onReturnCAPKList(List capkList) {
		// do nothing
	}

	@Override
	public final void onReturnCAPKLocation(String capkLocation) {
		// do nothing
	}

	@Override
	public final void onReturnEmvReport(String emvReport) {
		// do nothing
	}

	@Override
	public final void onReturnEmvReportList(Hashtable emvAppList) {
		// do nothing

	}

	@Override
	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
		// do nothing

	}

	@Override
	public final void onReturnRemoveCAPKResult(boolean isSuccess) {
		// do nothing
	}

	@Override
	public final void onBTRequestPairing() {
		// do nothing
	}

	@Override
	public final void onDeviceDisplayingPrompt() {
		// do nothing
	}

	@Override
	public final void onRequestKeypadResponse() {
		// do nothing
	}

	@Override
	public final void onReturnDisplayPromptResult(DisplayPromptResult result) {
		// do nothing
	}

	@Override
	public final void onReturnFunctionKey(FunctionKey functionKey) {
		// do nothing
	}

	@Override
	public final void onSessionError(SessionError error, String message) {
		// do nothing

	}

	@Override
	public final void onSessionInitialized() {
		// do nothing

	}

	@Override
	public final void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onAudioAutoConfigCompleted(boolean isDefaultSettings, String audioDevice) {
		// do nothing
	}

	@Override
	public final void onAudioAutoConfigError(AudioAutoConfigError autoConfigError) {
		// do nothing
	}

	@Override
	public final void onAudioAutoConfigProgressUpdate(double percentage) {
		// do nothing
	}

	@Override
	public final void onDeviceHere(boolean isConnected) {
		// do nothing
	}

	@Override
	public final void onNoAudioDeviceDetected() {
		// do nothing
	}

	@Override
	public final void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnNfcDetectCardResult(NfcDetectCardResult cardResult, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnApduResult(boolean isSuccess, Hashtable data) {
		// do nothing
	}

	@Override
	public final void onRequestDisplayAsterisk(int asteriskCount) {
		// do nothing
	}

	/**
	 * USB, serial and barcode-reader connection changes are not relayed. Serial detachment reaches
	 * DeviceBridge through SerialPortHelper.close calling onSerialDetached.
	 */
	@Override
	public final void onUsbConnected() {
		// do nothing
	}

	@Override
	public final void onUsbDisconnected() {
		// do nothing
	}

	@Override
	public final void onSerialConnected() {
		// do nothing
	}

	@Override
	public final void onSerialDisconnected() {
		// do nothing
	}

	@Override
	public final void onBarcodeReaderConnected() {
		// do nothing
	}

	@Override
	public final void onBarcodeReaderDisconnected() {
		// do nothing
	}

	@Override
	public final void onReturnBarcode(String decodedData) {
		// do nothing
	}

	@Override
	public final void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus) {
		// do nothing
	}

	@Override
	public final void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatus) {
		// do nothing
	}

	/**
	 * Power-down, power-button and reset events carry no arguments and are relayed as notifyEnd,
	 * notifyReleased and notifyReset.
	 */
	@Override
	public final void onPowerDown() {
		device.notifyEnd();
	}

	@Override
	public final void onPowerButtonPressed() {
		device.notifyReleased();
	}

	@Override
	public final void onDeviceReset() {
		device.notifyReset();
	}

	@Override
	public final void onReturnUpdateAIDResult(Hashtable aidResult) {
		// do nothing
	}

	@Override
	public final void onReturnReadAIDResult(Hashtable data) {
		// do nothing
	}

	@Override
	public final void onReturnVasResult(VASResult vasResult, Hashtable data) {
		// do nothing
	}

	/**
	 * Entering standby is relayed as notifyPaused with no data.
	 */
	@Override
	public final void onEnterStandbyMode() {
		device.notifyPaused();
	}

	@Override
	public final void onReturnControlLEDResult(boolean isSuccess, String result) {
		// do nothing
	}

	@Override
	public final void onRequestStartEmv() {
		// do nothing
	}
}
