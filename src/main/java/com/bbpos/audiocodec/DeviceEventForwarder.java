/*
 * Adapts the reader bridge's DeviceListener callbacks into calls on a single EmvSwipeController.
 * Bridge enums and tables are converted either through DataConverter or through explicit switches.
 * Some callbacks also change state shared through EmvSwipeController's static fields. Unplug, the
 * three USB failures and audio start failure all clear sdkMode, and the unplug and USB paths also
 * null responseData and release the device. onReturnBalance adjusts the shared progress value, and
 * onReturnApduResult reads rawData to choose where an answer goes. Audio plug, serial and USB
 * connection events raise the ready flag and leave it for other code to read. Callbacks without a
 * counterpart are empty or only logged.
 */
package com.bbpos.audiocodec;

import com.bbpos.audiocodec.OtaSupport.CardCheckStatus;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.DebugLog;
import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.DeviceState;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.ErrorInfo;
import com.bbpos.bbdevice001.DeviceBridge.HardwareStatus;
import com.bbpos.bbdevice001.DeviceBridge.InterfaceStatus;
import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;
import com.bbpos.bbdevice001.DeviceBridge.SoundType;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;
import com.bbpos.bbdevice001.DeviceListener;
import com.bbpos.bbdevice001.TransactionData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives reader callbacks through DeviceListener and forwards them to one EmvSwipeController,
 * translating the bridge's enums into the controller's. Callbacks with empty bodies are deliberately ignored.
 */
final class DeviceEventForwarder implements DeviceListener
{
	/**
	 * The single target of every forwarded call. It is set once by the constructor and never
	 * reassigned in this class, so all callbacks reach the same controller.
	 */
	private EmvSwipeController controller;
	
	/**
	 * Only set to true in this class. No callback here ever clears it.
	 */
	protected boolean ready = false;

	// Loads the listener interface class together with this class
	static
	{
		// The returned name is discarded; only the act of naming the class matters here.
		DeviceListener.class.getName();
	}
	
	/**
	 * The controller must be non-null. Otherwise every forwarding callback below fails with
	 * NullPointerException when it is invoked, while the empty and log-only ones keep working.
	 */
	protected DeviceEventForwarder(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	/**
	 * Ignored. Interruptions reach the controller only through onHardwareStatusChanged, as
	 * AudioAutoConfigError.INTERRUPTED.
	 */
	@Override
	public final void onAudioInterrupted()
	{

	}

	/**
	 * Auto-config start, completion and failure are not forwarded. Progress arrives through
	 * onReturnBalance and errors through onHardwareStatusChanged instead.
	 */
	@Override
	public final void onAutoConfigCompleted()
	{

	}

	@Override
	public final void onAutoConfigFailed()
	{

	}

	@Override
	public final void onAutoConfigStarted()
	{
		
	}

	/**
	 * Barcode reader and Bluetooth connection events are dropped, and unlike the serial and USB
	 * connection callbacks they leave ready unchanged.
	 */
	@Override
	public final void onBarcodeReaderConnected()
	{
		
	}

	@Override
	public final void onBarcodeReaderDisconnected()
	{
		
	}

	@Override
	public final void onBluetoothConnected()
	{
		
	}

	@Override
	public final void onAudioDevicePlugged()
	{
		// ready is set before the controller is told, so onDevicePlugged already sees true.
		ready = true;
		controller.onDevicePlugged();
	}

	@Override
	public final void onAudioDeviceUnplugged()
	{
		// The static state is cleared and the session stopped before the listener hears of the
		// disconnect, so onDeviceUnplugged sees the reset state.
		EmvSwipeController.sdkMode = false;
		EmvSwipeController.responseData = null;
		controller.resetState();
		// releaseDevice runs after resetState. The three USB branches of onError repeat the same
		// static clears and the same two calls in the same order, so a change to this teardown
		// should be mirrored there.
		controller.releaseDevice();
		controller.onDeviceUnplugged();
	}

	@Override
	public final void onWaitingForCard(CheckCardModeInput input)
	{
		// The bridge's check-card mode is converted by DataConverter.toCardEntryMode before the
		// controller sees it.
		controller.onWaitingForCard(DataConverter.toCardEntryMode(input));
	}

	@Override
	public final void onBluetoothConnectionFailed()
	{
		
	}

	@Override
	public final void onRequestSetAmount()
	{
		controller.onRequestSetAmount();
	}

	@Override
	public final void onRequestClearDisplay()
	{
		controller.onRequestClearDisplay();
	}

	@Override
	public final void onPowerDown()
	{
		controller.onPowerDown();
	}

	@Override
	public final void onPrintDataCancelled()
	{
		// Only logged; the controller has no print callbacks to receive this.
		DebugLog.log("[DeviceEventForwarder] [onPrintCancelled] not handled by the audio-jack controller");
	}

	/**
	 * Selection results are dropped and no callback reaches the controller.
	 */
	@Override
	public final void onSelectionResult(int result)
	{
		
	}

	@Override
	public final void onRequestDisplayText(DisplayText displayText)
	{
		// Each reader message maps to the DisplayMessage of the same name. Values not listed show
		// nothing.
		switch(displayText)
		{
			// Every case passes the bridge's own DisplayText constant of the same name, not a
			// converted value. A null displayText throws NullPointerException at the switch
			// itself.
			case AMOUNT: controller.onRequestDisplayText(DisplayText.AMOUNT); break;
			case AMOUNT_OK_OR_NOT: controller.onRequestDisplayText(DisplayText.AMOUNT_OK_OR_NOT); break;
			case APPROVED: controller.onRequestDisplayText(DisplayText.APPROVED); break;
			case CALL_YOUR_BANK: controller.onRequestDisplayText(DisplayText.CALL_YOUR_BANK); break;
			case CANCEL_OR_ENTER: controller.onRequestDisplayText(DisplayText.CANCEL_OR_ENTER); break;
			case CARD_ERROR: controller.onRequestDisplayText(DisplayText.CARD_ERROR); break;
			case DECLINED: controller.onRequestDisplayText(DisplayText.DECLINED); break;
			case ENTER_AMOUNT: controller.onRequestDisplayText(DisplayText.ENTER_AMOUNT); break;
			case ENTER_PIN: controller.onRequestDisplayText(DisplayText.ENTER_PIN); break;
			case INCORRECT_PIN: controller.onRequestDisplayText(DisplayText.INCORRECT_PIN); break;
			case INSERT_CARD: controller.onRequestDisplayText(DisplayText.INSERT_CARD); break;
			case NOT_ACCEPTED: controller.onRequestDisplayText(DisplayText.NOT_ACCEPTED); break;
			case PIN_OK: controller.onRequestDisplayText(DisplayText.PIN_OK); break;
			case PLEASE_WAIT: controller.onRequestDisplayText(DisplayText.PLEASE_WAIT); break;
			case PROCESSING_ERROR: controller.onRequestDisplayText(DisplayText.PROCESSING_ERROR); break;
			case REMOVE_CARD: controller.onRequestDisplayText(DisplayText.REMOVE_CARD); break;
			case USE_CHIP_READER: controller.onRequestDisplayText(DisplayText.USE_CHIP_READER); break;
			case USE_MAG_STRIPE: controller.onRequestDisplayText(DisplayText.USE_MAG_STRIPE); break;
			case TRY_AGAIN: controller.onRequestDisplayText(DisplayText.TRY_AGAIN); break;
			case WELCOME: controller.onRequestDisplayText(DisplayText.WELCOME); break;
			case INSERT_OR_TAP_CARD: controller.onRequestDisplayText(DisplayText.INSERT_OR_TAP_CARD); break;
			case PROCESSING: controller.onRequestDisplayText(DisplayText.PROCESSING); break;
			case INSERT_OR_SWIPE_CARD: controller.onRequestDisplayText(DisplayText.INSERT_OR_SWIPE_CARD); break;
			case PRESENT_ONLY_ONE_CARD: controller.onRequestDisplayText(DisplayText.PRESENT_ONLY_ONE_CARD); break;
			case APPROVED_PLEASE_SIGN: controller.onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN); break;
			case AUTHORISING: controller.onRequestDisplayText(DisplayText.AUTHORISING); break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: controller.onRequestDisplayText(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD); break;
			case REFER_TO_YOUR_PAYMENT_DEVICE: controller.onRequestDisplayText(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE); break;
			case TAP_CARD_AGAIN: controller.onRequestDisplayText(DisplayText.TAP_CARD_AGAIN); break;
			case LAST_PIN_TRY: controller.onRequestDisplayText(DisplayText.LAST_PIN_TRY); break;
			case TRANSACTION_TERMINATED: controller.onRequestDisplayText(DisplayText.TRANSACTION_TERMINATED); break;
			case SELECT_ACCOUNT: controller.onRequestDisplayText(DisplayText.SELECT_ACCOUNT); break;
			case TRY_ANOTHER_INTERFACE: controller.onRequestDisplayText(DisplayText.TRY_ANOTHER_INTERFACE); break;
			case ONLINE_REQUIRED: controller.onRequestDisplayText(DisplayText.ONLINE_REQUIRED); break;
			case CAPK_LOADING_FAILED: controller.onRequestDisplayText(DisplayText.CAPK_LOADING_FAILED); break;
			case MULTIPLE_CARDS_DETECTED: controller.onRequestDisplayText(DisplayText.MULTIPLE_CARDS_DETECTED); break;
			case TIMEOUT: controller.onRequestDisplayText(DisplayText.TIMEOUT); break;
			case APPLICATION_EXPIRED: controller.onRequestDisplayText(DisplayText.APPLICATION_EXPIRED); break;
			case FINAL_CONFIRM: controller.onRequestDisplayText(DisplayText.FINAL_CONFIRM); break;
			case SHOW_THANK_YOU: controller.onRequestDisplayText(DisplayText.SHOW_THANK_YOU); break;
			case PIN_TRY_LIMIT_EXCEEDED: controller.onRequestDisplayText(DisplayText.PIN_TRY_LIMIT_EXCEEDED); break;
			case NOT_ICC_CARD: controller.onRequestDisplayText(DisplayText.NOT_ICC_CARD); break;
			case CARD_INSERTED: controller.onRequestDisplayText(DisplayText.CARD_INSERTED); break;
			case CARD_REMOVED: controller.onRequestDisplayText(DisplayText.CARD_REMOVED); break;
			case NO_EMV_APPS: controller.onRequestDisplayText(DisplayText.NO_EMV_APPS); break;
		}
	}

	@Override
	public final void onTransactionStarted()
	{
		// Transaction start is only logged. The controller hears nothing until a later result or
		// display callback.
		DebugLog.log("[DeviceEventForwarder] [onPrintFinished] not handled by the audio-jack controller");
	}

	@Override
	public final void onReturnBatchData(String tlv)
	{
		// The TLV string goes on unchanged. The reversal callback below does the same.
		controller.onReturnBatchData(tlv);
	}

	@Override
	public final void onReturnReversalData(String tlv)
	{
		controller.onReturnReversalData(tlv);
	}

	@Override
	public final void onRequestPinEntry(PinEntrySource pinEntrySource)
	{
		// The pin entry source argument is not used.
		controller.onRequestPinEntry();
	}

	/**
	 * Print requests are ignored, whatever the time and isCard values.
	 */
	@Override
	public final void onRequestPrintData(int time, boolean isCard)
	{
		
	}

	@Override
	public final void onRequestSelectApplication(List values)
	{
		// The list must actually be an ArrayList, or the cast throws ClassCastException.
		controller.onRequestSelectApplication((ArrayList) values);
	}

	@Override
	public final void onPrintDataEnd()
	{
		DebugLog.log("[DeviceEventForwarder] [onPrintDataEnded] not handled by the audio-jack controller");
	}

	@Override
	public final void onRequestFinalConfirm()
	{
		controller.onRequestFinalConfirm();
	}

	@Override
	public final void onReturnKsn(String tlv)
	{
		// The KSN is only logged, with the TLV text appended after a colon.
		DebugLog.log("[DeviceEventForwarder] [onDeviceInfoReceived] not handled by the audio-jack controller" + " : " + tlv);
	}

	/**
	 * Image data is dropped without logging.
	 */
	@Override
	public final void onReturnImageData(Hashtable info)
	{
	}

	@Override
	public final void onPlayAudioStateChanged(boolean isFallback)
	{
		
	}

	/**
	 * A null result still produces a callback, with an empty apdu and length 0.
	 * The answer to raw data (EmvSwipeController.rawData) goes to onResponse, as on the tone route.
	 */
	@Override
	public final void onReturnApduResult(boolean isSuccess, Hashtable result)
	{
		if (result == null)
		{
			controller.onReturnApduResult(isSuccess, "", 0);
		}
		else
		{
			String apdu = (String) result.get("apdu");
			// A missing "apdu" entry becomes an empty string, so apdu.length() below cannot fail.
			if (apdu == null)
			{
				apdu = "";
			}
			
			// The length defaults to the apdu's own length. Example: "9000" gives 4 unless a
			// parsable "apduLength" overrides it.
			int apduLength = apdu.length();
			// A missing or non-numeric "apduLength" makes parseInt throw, and the default length
			// is kept.
			try
			{
				apduLength = Integer.parseInt((String) result.get("apduLength"));
			}
			catch (Exception e)
			{
			}  
			// rawData is tested only on the non-null branch. A null result therefore reaches
			// onReturnApduResult even in raw mode, while a parsed answer in raw mode goes to
			// onResponse without its success flag or length.
			if (EmvSwipeController.rawData)
			{
				controller.onResponse(apdu);
				return;
			}
			// For {apdu="9000", apduLength="abc"}, the call is (isSuccess, "9000", 4). With
			// apduLength="2" it becomes (isSuccess, "9000", 2), since the override is not checked
			// against the text's length.
			controller.onReturnApduResult(isSuccess, apdu, apduLength);
		}
	}

	@Override
	public final void onRequestOnlineProcess(String tlv)
	{
		// The online-process TLV is passed through unchanged.
		controller.onRequestOnlineProcess(tlv);
	}

	@Override
	public final void onReturnAmountConfirmResult(boolean isAmountConfirmed)
	{
		DebugLog.log("[DeviceEventForwarder] [onAmountConfirmed] not handled by the audio-jack controller" + " : " + isAmountConfirmed);
	}

	@Override
	public final void onReturnTransactionData(TransactionData batchTransactionData)
	{
		// The single TransactionData is converted by DataConverter.fromDeviceConfig and delivered
		// as the controller's CAPK detail. The list variant below applies the same conversion per
		// element.
		controller.onReturnCAPKDetail(DataConverter.fromDeviceConfig(batchTransactionData));
	}

	@Override
	public final void onReturnTransactionDataList(List list)
	{
		// Every element must be a com.bbpos.bbdevice001.i. An empty input forwards an empty list,
		// and a null one throws.
		List result = new ArrayList<>();
		// Order is kept: element i of the input becomes element i of the list given to
		// onReturnCAPKList.
		for (int i = 0; i < list.size(); i++)
		{
			result.add(DataConverter.fromDeviceConfig((TransactionData) list.get(i)));
		}
		controller.onReturnCAPKList(result);
	}

	/**
	 * The result string is not passed on. The controller only receives a request for terminal
	 * time.
	 */
	@Override
	public final void onReturnTerminalTime(String result)
	{
		// the bridge's terminal-time request (ListenerBridge raises it the same way)
		controller.onRequestTerminalTime();
	}

	@Override
	public final void onReturnCheckCardResult(ReceiptType receiptType, Hashtable printData)
	{
		CardCheckStatus cardDetectState;
		// NO_CARD becomes CardCheckStatus.NONE. Types not listed return without notifying the
		// controller.
		switch (receiptType)
		{
		case TAP_CARD_DETECTED:
			cardDetectState = CardCheckStatus.TAP_CARD_DETECTED;
			break;
		case BAD_SWIPE:
			cardDetectState = CardCheckStatus.BAD_SWIPE;
			break;
		case MAG_HEAD_FAIL:
			cardDetectState = CardCheckStatus.MAG_HEAD_FAIL;
			break;
		case INSERTED_CARD:
			cardDetectState = CardCheckStatus.INSERTED_CARD;
			break;
		case NOT_ICC:
			cardDetectState = CardCheckStatus.NOT_ICC;
			break;
		case MCR:
			cardDetectState = CardCheckStatus.MCR;
			break;
		case MANUAL_PAN_ENTRY:
			cardDetectState = CardCheckStatus.MANUAL_PAN_ENTRY;
			break;
		case NO_CARD:
			cardDetectState = CardCheckStatus.NONE;
			break;
		default:
			return;
		}
		// printData goes on unchanged alongside the mapped status. For example, MCR arrives as
		// CardCheckStatus.MCR with the same table. A null receiptType throws NullPointerException
		// at the switch.
		controller.onReturnCheckCardDecoded(cardDetectState, printData);
	}

	@Override
	public final void onReturnDeviceInfo(Hashtable info)
	{
		// The device info table reaches the controller as received, with no conversion.
		controller.onReturnDeviceInfo(info);
	}

	@Override
	public final void onPlayFSKAudioStateChanged(boolean isFallback)
	{
		
	}

	@Override
	public final void onReturnVerifyResult(boolean isSuccess, String firmwareVersion)
	{
		// Verification results are only logged, as are the inject-key, setting, AID, TLV, EMV data
		// and update-AID callbacks that follow.
		DebugLog.log("[DeviceEventForwarder] [onFirmwareResult] not handled by the audio-jack controller" + " : " + isSuccess + ", " + firmwareVersion);
	}

	@Override
	public final void onReturnInjectKeyResult(boolean isSuccess, String kvc)
	{
		DebugLog.log("[DeviceEventForwarder] [onKeyCheckValueResult] not handled by the audio-jack controller" + " : " + isSuccess + ", " + kvc);
	}

	@Override
	public final void onReturnSettingResult(boolean isSuccess, String status)
	{
		DebugLog.log("[DeviceEventForwarder] [onStatusResult] not handled by the audio-jack controller" + " : " + isSuccess + ", " + status);
	}

	@Override
	public final void onReturnReadAidResult(String[] values)
	{
		DebugLog.log("[DeviceEventForwarder] [onValueArrayReceived] not handled by the audio-jack controller" + " : " + values);
	}

	@Override
	public final void onTxnTransparentMsrOperationResult(String tlv)
	{
		DebugLog.log("[DeviceEventForwarder] [onTlvResult] not handled by the audio-jack controller" + " : " + tlv);
	}

	@Override
	public final void onReturnEmvData(Hashtable info)
	{
		DebugLog.log("[DeviceEventForwarder] [onInfoResult] not handled by the audio-jack controller" + " : " + info);
	}

	@Override
	public final void onReturnUpdateAidResult(String[] keys)
	{
		DebugLog.log("[DeviceEventForwarder] [onKeysReceived] not handled by the audio-jack controller" + " : " + keys);
	}

	@Override
	public final void onReturnCardNumberResult(ReceiptType receiptType, String printData)
	{
	}

	@Override
	public final void onBluetoothDisconnected()
	{
		
	}

	@Override
	public final void onReturnDisableResult(boolean isSuccess)
	{
		
	}

	@Override
	public final void onReturnEncryptPinResult(boolean isSuccess, Hashtable info)
	{
		// Encrypt-pin results pass straight through with their success flag and table.
		controller.onReturnEncryptPinResult(isSuccess, info);
	}

	@Override
	public final void onReturnNfcExchangeResult(boolean isSuccess, Hashtable info)
	{
		// This result is delivered to the controller as its inject-master-key result, with the
		// flag and table unchanged.
		controller.onReturnInjectMasterKeyResult(isSuccess, info);
	}

	@Override
	public final void onReturnDecryptResult(boolean isSuccess, Hashtable info)
	{
		// This result is delivered to the controller as its encrypt-data result.
		controller.onReturnEncryptDataResult(isSuccess, info);
	}

	@Override
	public final void onReturnNfcDataResult(boolean isSuccess, Hashtable info)
	{
		// This result is delivered as the controller's NFC data exchange result.
		controller.onReturnNfcDataExchangeResult(isSuccess, info);
	}

	@Override
	public final void onReturnEmvReport(Hashtable info)
	{
		// The EMV report table is delivered as the controller's EMV report list, unchanged.
		controller.onReturnEmvReportList(info);
	}

	@Override
	public final void onReturnPhoneNumber(PhoneEntryResult result, String value)
	{
		
	}

	@Override
	public final void onReturnPinEntryResult(PinEntryResult result, Hashtable info)
	{
		
	}

	@Override
	public final void onReturnSetResult(boolean isSuccess)
	{
		DebugLog.log("[DeviceEventForwarder] [onSettingResult] not handled by the audio-jack controller" + " : " + isSuccess);
	}

	@Override
	public final void onReturnPowerOnIccResult(boolean isSuccess, Hashtable info)
	{
		// The info table must be non-null and carry a numeric "atrLength". parseInt has no
		// fallback here, unlike the apdu handler.
		String apdu = (String) info.get("atr");
		// For example, atrLength "24" gives 24. Both the atr and ksn values are cast to String, so
		// a non-String value there throws ClassCastException.
		int apduLength = Integer.parseInt((String) info.get("atrLength"));
		String kvc = (String) info.get("ksn");
		// The "ksn" value is passed second, ahead of the atr and its length.
		controller.onReturnPowerOnIccResult(isSuccess, kvc, apdu, apduLength);
	}

	@Override
	public final void onReturnPrintResult(PrintResult result)
	{
		
	}

	@Override
	public final void onReturnTagStatusData(TagStatus tagStatus, String tlv)
	{
		// The tag status is converted by DataConverter.toTlvStatus, while the TLV string goes on
		// unchanged as the read-terminal-setting result.
		controller.onReturnReadTerminalSettingResult(DataConverter.toTlvStatus(tagStatus), tlv);
	}

	@Override
	public final void onPinReceived(String pinSession)
	{
		DebugLog.log("[DeviceEventForwarder] [onPinSessionReceived] not handled by the audio-jack controller" + " : " + pinSession);
	}

	@Override
	public final void onReturnTransactionResult(TransactionResult result)
	{
		// The outcome always travels with a new empty table. Results not listed return without a
		// callback.
		BBDeviceController.TransactionResult outcome = null;
		// A null result throws NullPointerException at the switch. Each listed bridge result maps
		// to the BBDeviceController.TransactionResult constant of the same name.
		switch (result)
		{
		case APPROVED:
			outcome = BBDeviceController.TransactionResult.APPROVED;
			break;
		case TERMINATED:
			outcome = BBDeviceController.TransactionResult.TERMINATED;
			break;
		case DECLINED:
			outcome = BBDeviceController.TransactionResult.DECLINED;
			break;
		case CANCELED_OR_TIMEOUT:
			outcome = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			outcome = BBDeviceController.TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			outcome = BBDeviceController.TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			outcome = BBDeviceController.TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			outcome = BBDeviceController.TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			outcome = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			outcome = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			outcome = BBDeviceController.TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			outcome = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			outcome = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			outcome = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			outcome = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
			break;
		case NOT_ACCEPTED:
			// not forwarded to the controller
			outcome = BBDeviceController.TransactionResult.DECLINED;
			return;
		case CANCELED:
			outcome = BBDeviceController.TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			outcome = BBDeviceController.TransactionResult.TIMEOUT;
			break;
		default:
			return;
		}
		// The table is created on each call and left empty, so no transaction data from the bridge
		// travels with the outcome.
		controller.onReturnTransactionResult(outcome, new Hashtable<String, String>());
	}

	@Override
	public final void onReturnCancelResult(boolean isSuccess)
	{
		// The cancel outcome is reported to the controller as the result of cancelling the card
		// check.
		controller.onReturnCancelCheckCardResult(isSuccess);
	}

	@Override
	public final void onTagStatusChanged(TagStatus tagStatus)
	{
		// A tag status change is converted like the read result above and reported as an
		// update-terminal-setting result.
		controller.onReturnUpdateTerminalSettingResult(DataConverter.toTlvStatus(tagStatus));
	}

	@Override
	public final void onReturnEncryptedDukptData(Hashtable info)
	{
		DebugLog.log("[DeviceEventForwarder] [onStatusTableReceived] not handled by the audio-jack controller" + " : " + info);
	}

	@Override
	public final void onTxnKeyInjectDataResult(String pinSession)
	{
		DebugLog.log("[DeviceEventForwarder] [onPinSessionUpdated] not handled by the audio-jack controller" + " : " + pinSession);
	}

	@Override
	public final void onReturnDisplayResult(boolean isSuccess, String info)
	{
		// Failures are logged before being forwarded, and success is forwarded silently.
		if (!isSuccess)
		{
			DebugLog.logError(info);
		}
		// On failure the info is written as an error first, and then this line is logged either
		// way. The controller is not called on either branch.
		DebugLog.log("[DeviceEventForwarder] [onCommandResult] not handled by the audio-jack controller" + " : " + isSuccess + ", " + info);
	}

	@Override
	public final void onHardwareStatusChanged(HardwareStatus interruptReason)
	{
		// Interrupt reasons other than these two are ignored.
		switch(interruptReason)
	    {
	     	// Both reasons reach the controller as auto-config errors of the same name.
	     	case PHONE_NOT_SUPPORTED: controller.onAutoConfigError(AudioAutoConfigError.PHONE_NOT_SUPPORTED); break;
	     	case INTERRUPTED: controller.onAutoConfigError(AudioAutoConfigError.INTERRUPTED); break;
	    }
	}

	@Override
	public final void onReturnBalance(double percentage)
	{
		// A lower value than already reported only nudges the progress forward, staying below 100
		if (percentage < EmvSwipeController.progress)
		{
			// Example: progress 50 and percentage 30 raise progress to 51 and report 51. Progress
			// 99 and percentage 10 step to 100, fall back to 99 and report 99, so a report of 100
			// never comes from this branch.
			EmvSwipeController.progress++;
			if (EmvSwipeController.progress >= 100)
			{
				EmvSwipeController.progress--;
			}
			controller.onAutoConfigProgressUpdate(EmvSwipeController.progress);
			return;
		}
		
		// A value at or above progress is reported as is but not stored in progress. The branch
		// above therefore compares against whatever progress other code last set.
		controller.onAutoConfigProgressUpdate(percentage);
	}

	@Override
	public final void onBluetoothScanStopped()
	{
	}

	@Override
	public final void onDeviceLocked()
	{
	}

	@Override
	public final void onBatteryLow(BatteryLevel batteryLevel)
	{
		// Only LOW and CRITICALLY_LOW reach the controller. Other levels are ignored.
		switch(batteryLevel)
		{
		case LOW: 
			controller.onBatteryLow(BatteryStatus.LOW); 
			break;
			
		case CRITICALLY_LOW:
			controller.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			break;
			
		default:
			break;
		}
	}

	@Override
	public final void onSleepModeEntered()
	{
		// Entering sleep mode is reported to the controller as entering standby. Leaving sleep
		// mode is ignored further down.
		controller.onEnterStandbyMode();
	}

	@Override
	public final void onReturnResetResult(boolean isCompleted)
	{
		DebugLog.log("[DeviceEventForwarder] [onCompleted] not handled by the audio-jack controller" + " : " + isCompleted);
	}

	/**
	 * Marks the reader ready without notifying the controller.
	 */
	@Override
	public final void onSerialConnected()
	{
		ready = true;
	}

	/**
	 * Same as v(): sets ready only.
	 */
	@Override
	public final void onUsbConnected()
	{
		ready = true;
	}

	@Override
	public final void onError(ErrorCode errorCode, String message)
	{
		// Error codes not listed in this switch are dropped.
		switch(errorCode)
	    {
		// The message string is passed on unchanged in every forwarded case. A null errorCode
		// throws NullPointerException at the switch.
		case CMD_NOT_AVAILABLE: controller.onError(Error.CMD_NOT_AVAILABLE, message); break;
		// CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE.
		case CMD_NOT_SUPPORT: controller.onError(Error.CMD_NOT_AVAILABLE, message); break;
		case COMM_ERROR: controller.onError(Error.COMM_ERROR, message); break;
		case COMM_LINK_UNINITIALIZED: controller.onError(Error.COMM_LINK_UNINITIALIZED, message); break;
		case CRC_ERROR: controller.onError(Error.CRC_ERROR, message); break;
		case DEVICE_BUSY: controller.onError(Error.DEVICE_BUSY, message); break;
		// Audio start failure stops the session and clears sdkMode but keeps responseData and the
		// device state, unlike the USB cases below.
		case FAIL_TO_START_AUDIO: EmvSwipeController.sdkMode = false; controller.resetState(); controller.onError(Error.FAIL_TO_START_AUDIO, message); break;
		// This code is swallowed and reaches no listener.
		case FIRMWARE_NOT_SUPPORTED: break;
		case INPUT_INVALID: controller.onError(Error.INPUT_INVALID, message); break;
		case CASHBACK_NOT_SUPPORTED: controller.onError(Error.CASHBACK_NOT_SUPPORTED, message); break;
		// The bridge's shorter name maps to the controller's
		// INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
		case INVALID_FUNCTION_IN_CURRENT_MODE: controller.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, message); break;
		case TIMEOUT: controller.onError(Error.TIMEOUT, message); break;
		case UNKNOWN: controller.onError(Error.UNKNOWN, message); break;
		case VOLUME_WARNING_NOT_ACCEPTED: controller.onError(Error.VOLUME_WARNING_NOT_ACCEPTED, message); break;
		// The three USB failures run the same teardown as a disconnect, then report an error
		// instead of onDeviceUnplugged.
		case USB_DEVICE_NOT_FOUND: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.resetState(); controller.releaseDevice(); controller.onError(Error.USB_DEVICE_NOT_FOUND, message); break;
		case USB_DEVICE_PERMISSION_DENIED: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.resetState(); controller.releaseDevice(); controller.onError(Error.USB_DEVICE_PERMISSION_DENIED, message); break;
		case USB_NOT_SUPPORTED: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.resetState(); controller.releaseDevice(); controller.onError(Error.USB_NOT_SUPPORTED, message); break;
		// WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
		case WAITING_FOR_DEVICE: controller.onError(Error.DEVICE_BUSY, message); break;
		case HARDWARE_NOT_SUPPORTED: controller.onError(Error.HARDWARE_NOT_SUPPORTED, message); break;
	    case TAMPER: controller.onError(Error.TAMPER, message); break;
	    case PCI_ERROR: controller.onError(Error.PCI_ERROR, message); break;
	    }
	}

	@Override
	public final void onPowerButtonPressed()
	{
		// A power button press passes straight through, with no state change here.
		controller.onPowerButtonPressed();
	}

	@Override
	public final void onDeviceUnlocked()
	{

	}

	@Override
	public final void onInitialized()
	{

	}

	@Override
	public final void onKeypadCancelled()
	{

	}

	@Override
	public final void onKeypadCleared()
	{

	}

	@Override
	public final void onReturnEnableResult(boolean isSuccess)
	{

	}

	@Override
	public final void onReturnEncryptTrackResult(boolean isSuccess, Hashtable resultObject)
	{

	}

	@Override
	public final void onKeypadConfirmed()
	{

	}

	@Override
	public final void onReturnRequestResult(boolean isSuccess)
	{

	}

	@Override
	public final void onReturnPowerOffIccResult(boolean isSuccess)
	{
		// The power-off outcome passes through. The power-on counterpart above unpacks a table
		// instead.
		controller.onReturnPowerOffIccResult(isSuccess);
	}

	@Override
	public final void onSerialDisconnected()
	{

	}

	@Override
	public final void onSessionClosed()
	{

	}

	@Override
	public final void onSignatureVerificationTamperAlert()
	{

	}

	@Override
	public final void onReturnExpressDataResult(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void onReturnExpressResult(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void onReturnPinEntryDataResult(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void onTxnTransparentIccOperationResult(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void onTxnCmdApduResult(boolean isSuccess, Hashtable result)
	{
		// Command APDU results are only logged with their table, and the controller gets nothing.
		DebugLog.log("[DeviceEventForwarder] [onQueryResult] not handled by the audio-jack controller" + " : " + isSuccess + ", " + result);
	}

	@Override
	public final void onReturnResultData(CardStatusInput cardStatus, Hashtable decodeData)
	{
		// The card status is converted by DataConverter.toCardStatus and reported as an NFC card
		// detection result, with decodeData unchanged.
		controller.onReturnNfcDetectCardResult(DataConverter.toCardStatus(cardStatus), decodeData);
	}

	@Override
	public final void onReturnErrorInfo(ErrorInfo errorInfo, String message)
	{
		// The bridge's error info is converted by DataConverter.toSessionError and reported as a
		// session error, separate from onError.
		controller.onSessionError(DataConverter.toSessionError(errorInfo), message);
	}

	@Override
	public final void onKeypadIdle()
	{
		DebugLog.log("[DeviceEventForwarder] [onReaderIdle] not handled by the audio-jack controller");
	}

	@Override
	public final void onSleepModeExited()
	{

	}

	@Override
	public final void onTamperDetected()
	{

	}

	@Override
	public final void onDeviceStateChanged(DeviceState extraInfo)
	{

	}

	@Override
	public final void onInterfaceStatusChanged(InterfaceStatus dataInfo)
	{

	}

	@Override
	public final void onReturnEmvTagData(Hashtable maskedTLVData)
	{
		// The masked TLV table is filtered through DataConverter.filterStatusValues before the
		// controller receives it.
		controller.onFilteredDataReceived(DataConverter.filterStatusValues(maskedTLVData));
	}

	@Override
	public final void onReturnEncryptedDukptDataResult(Hashtable statuses)
	{
		// The statuses are converted by DataConverter.convertStatusValues and reported as the
		// controller's update-AID result.
		controller.onReturnUpdateAIDResult(DataConverter.convertStatusValues(statuses));
	}

	@Override
	public final void onAmountEntryStarted()
	{
		DebugLog.log("[DeviceEventForwarder] [onOperationStarted] not handled by the audio-jack controller");
	}

	@Override
	public final void onAmountEntryFinished()
	{
		DebugLog.log("[DeviceEventForwarder] [onOperationStopped] not handled by the audio-jack controller");
	}

	@Override
	public final void onUsbDisconnected()
	{

	}

	@Override
	public final void onPlaySound(SoundType autoConfigInfo, int volumeTuner)
	{

	}

	@Override
	public final void onTransparentMsrStateChanged(boolean isSuccess)
	{

	}

	@Override
	public final void onUsbStateChanged(boolean isSuccess)
	{

	}

	@Override
	public final void onSessionTimeout()
	{
		DebugLog.log("[DeviceEventForwarder] [onReaderBusy] not handled by the audio-jack controller");
	}

	@Override
	public final void onCardDetected(boolean isSuccess, String info)
	{
	}

	@Override
	public final void onReturnVasResult(TerminalDataType type, Hashtable info)
	{
		// The terminal data type is converted by DataConverter.toVasStatus, and the info table
		// goes on unchanged.
		controller.onReturnVasResult(DataConverter.toVasStatus(type), info);
	}

	@Override
	public final void onDeviceReset()
	{
		// A device reset passes straight through. Unlike unplugging, it leaves sdkMode,
		// responseData and ready as they are.
		controller.onDeviceReset();
	}

	@Override
	public final void onReturnTrackData(Hashtable result)
	{
		// Track data is only logged with its table and never reaches the controller.
		DebugLog.log("[DeviceEventForwarder] [onReturnTrackData] not handled by the audio-jack controller : " + result);
	}
}
