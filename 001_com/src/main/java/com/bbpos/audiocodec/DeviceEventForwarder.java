package com.bbpos.audiocodec;

import com.bbpos.audiocodec.ReaderTypes.BatteryState;
import com.bbpos.audiocodec.ReaderTypes.CardDetectState;
import com.bbpos.audiocodec.ReaderTypes.DeviceError;
import com.bbpos.audiocodec.ReaderTypes.DisplayMessage;
import com.bbpos.audiocodec.ReaderTypes.InterruptType;
import com.bbpos.audiocodec.ReaderTypes.TransactionOutcome;
import com.bbpos.bbdevice001.e;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives reader callbacks through e.c and forwards them to one EmvSwipeController, translating
 * reader enums into ReaderTypes values. Callbacks with empty bodies are deliberately ignored.
 */
final class DeviceEventForwarder implements e.c
{
	private EmvSwipeController controller;
	
	/**
	 * Only set to true in this class. No callback here ever clears it.
	 */
	protected boolean ready = false;

	// Loads the listener interface class together with this class
	static
	{
		e.c.class.getName();
	}
	
	protected DeviceEventForwarder(EmvSwipeController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void a()
	{

	}

	@Override
	public final void b()
	{

	}

	@Override
	public final void c()
	{

	}

	@Override
	public final void d()
	{
		
	}

	@Override
	public final void e()
	{
		
	}

	@Override
	public final void f()
	{
		
	}

	@Override
	public final void g()
	{
		
	}

	@Override
	public final void h()
	{
		// ready is set before the controller is told, so onDeviceReady already sees true.
		ready = true;
		controller.onDeviceReady();
	}

	@Override
	public final void i()
	{
		// The static state is cleared and the session stopped before the listener hears of the
		// disconnect, so onDeviceDisconnected sees the reset state.
		EmvSwipeController.sdkMode = false;
		EmvSwipeController.responseData = null;
		controller.stopSession();
		controller.resetDeviceState();
		controller.onDeviceDisconnected();
	}

	@Override
	public final void a(e.e input)
	{
		controller.onCardEntryModeChanged(DataConverter.toCardEntryMode(input));
	}

	@Override
	public final void j()
	{
		
	}

	@Override
	public final void k()
	{
		controller.onInputEnabled();
	}

	@Override
	public final void l()
	{
		controller.onErrorNotified();
	}

	@Override
	public final void m()
	{
		controller.onPinEntryFailed();
	}

	@Override
	public final void n()
	{
		controller.onPrintCancelled();
	}

	@Override
	public final void a(int arg0)
	{
		
	}

	@Override
	public final void a(e.k displayText)
	{
		// Each reader message maps to the DisplayMessage of the same name. Values not listed show
		// nothing.
		switch(displayText)
		{
			case AMOUNT: controller.showDisplayMessage(DisplayMessage.AMOUNT); break;
			case AMOUNT_OK_OR_NOT: controller.showDisplayMessage(DisplayMessage.AMOUNT_OK_OR_NOT); break;
			case APPROVED: controller.showDisplayMessage(DisplayMessage.APPROVED); break;
			case CALL_YOUR_BANK: controller.showDisplayMessage(DisplayMessage.CALL_YOUR_BANK); break;
			case CANCEL_OR_ENTER: controller.showDisplayMessage(DisplayMessage.CANCEL_OR_ENTER); break;
			case CARD_ERROR: controller.showDisplayMessage(DisplayMessage.CARD_ERROR); break;
			case DECLINED: controller.showDisplayMessage(DisplayMessage.DECLINED); break;
			case ENTER_AMOUNT: controller.showDisplayMessage(DisplayMessage.ENTER_AMOUNT); break;
			case ENTER_PIN: controller.showDisplayMessage(DisplayMessage.ENTER_PIN); break;
			case INCORRECT_PIN: controller.showDisplayMessage(DisplayMessage.INCORRECT_PIN); break;
			case INSERT_CARD: controller.showDisplayMessage(DisplayMessage.INSERT_CARD); break;
			case NOT_ACCEPTED: controller.showDisplayMessage(DisplayMessage.NOT_ACCEPTED); break;
			case PIN_OK: controller.showDisplayMessage(DisplayMessage.PIN_OK); break;
			case PLEASE_WAIT: controller.showDisplayMessage(DisplayMessage.PLEASE_WAIT); break;
			case PROCESSING_ERROR: controller.showDisplayMessage(DisplayMessage.PROCESSING_ERROR); break;
			case REMOVE_CARD: controller.showDisplayMessage(DisplayMessage.REMOVE_CARD); break;
			case USE_CHIP_READER: controller.showDisplayMessage(DisplayMessage.USE_CHIP_READER); break;
			case USE_MAG_STRIPE: controller.showDisplayMessage(DisplayMessage.USE_MAG_STRIPE); break;
			case TRY_AGAIN: controller.showDisplayMessage(DisplayMessage.TRY_AGAIN); break;
			case WELCOME: controller.showDisplayMessage(DisplayMessage.WELCOME); break;
			case INSERT_OR_TAP_CARD: controller.showDisplayMessage(DisplayMessage.INSERT_OR_TAP_CARD); break;
			case PROCESSING: controller.showDisplayMessage(DisplayMessage.PROCESSING); break;
			case INSERT_OR_SWIPE_CARD: controller.showDisplayMessage(DisplayMessage.INSERT_OR_SWIPE_CARD); break;
			case PRESENT_ONLY_ONE_CARD: controller.showDisplayMessage(DisplayMessage.PRESENT_ONLY_ONE_CARD); break;
			case APPROVED_PLEASE_SIGN: controller.showDisplayMessage(DisplayMessage.APPROVED_PLEASE_SIGN); break;
			case AUTHORISING: controller.showDisplayMessage(DisplayMessage.AUTHORISING); break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: controller.showDisplayMessage(DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD); break;
			case REFER_TO_YOUR_PAYMENT_DEVICE: controller.showDisplayMessage(DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE); break;
			case TAP_CARD_AGAIN: controller.showDisplayMessage(DisplayMessage.TAP_CARD_AGAIN); break;
			case LAST_PIN_TRY: controller.showDisplayMessage(DisplayMessage.LAST_PIN_TRY); break;
			case TRANSACTION_TERMINATED: controller.showDisplayMessage(DisplayMessage.TRANSACTION_TERMINATED); break;
			case SELECT_ACCOUNT: controller.showDisplayMessage(DisplayMessage.SELECT_ACCOUNT); break;
			case TRY_ANOTHER_INTERFACE: controller.showDisplayMessage(DisplayMessage.TRY_ANOTHER_INTERFACE); break;
			case ONLINE_REQUIRED: controller.showDisplayMessage(DisplayMessage.ONLINE_REQUIRED); break;
			case CAPK_LOADING_FAILED: controller.showDisplayMessage(DisplayMessage.CAPK_LOADING_FAILED); break;
			case MULTIPLE_CARDS_DETECTED: controller.showDisplayMessage(DisplayMessage.MULTIPLE_CARDS_DETECTED); break;
			case TIMEOUT: controller.showDisplayMessage(DisplayMessage.TIMEOUT); break;
			case APPLICATION_EXPIRED: controller.showDisplayMessage(DisplayMessage.APPLICATION_EXPIRED); break;
			case FINAL_CONFIRM: controller.showDisplayMessage(DisplayMessage.FINAL_CONFIRM); break;
			case SHOW_THANK_YOU: controller.showDisplayMessage(DisplayMessage.SHOW_THANK_YOU); break;
			case PIN_TRY_LIMIT_EXCEEDED: controller.showDisplayMessage(DisplayMessage.PIN_TRY_LIMIT_EXCEEDED); break;
			case NOT_ICC_CARD: controller.showDisplayMessage(DisplayMessage.NOT_ICC_CARD); break;
			case CARD_INSERTED: controller.showDisplayMessage(DisplayMessage.CARD_INSERTED); break;
			case CARD_REMOVED: controller.showDisplayMessage(DisplayMessage.CARD_REMOVED); break;
			case NO_EMV_APPS: controller.showDisplayMessage(DisplayMessage.NO_EMV_APPS); break;
		}
	}

	@Override
	public final void o()
	{
		controller.onPrintFinished();
	}

	@Override
	public final void a(String tlv)
	{
		controller.onBatchDataReceived(tlv);
	}

	@Override
	public final void a(e.x pinEntrySource)
	{
		// The pin entry source argument is not used.
		controller.onCardChecked();
	}

	@Override
	public final void a(int time, boolean isCard)
	{
		
	}

	@Override
	public final void a(List values)
	{
		// The list must actually be an ArrayList, or the cast throws ClassCastException.
		controller.onValueListReceived((ArrayList<String>) values);
	}

	@Override
	public final void p()
	{
		controller.onPrintDataEnded();
	}

	@Override
	public final void q()
	{
		controller.onAppSelectionRequested();
	}

	@Override
	public final void b(String tlv)
	{
		controller.onDeviceInfoReceived(tlv);
	}

	@Override
	public final void a(Hashtable info)
	{
	}

	@Override
	public final void a(boolean isFallback)
	{
		
	}

	/**
	 * A null result still produces a callback, with an empty apdu and length 0.
	 */
	@Override
	public final void a(boolean isSuccess, Hashtable result)
	{
		if (result == null)
		{
			controller.onApduResult(isSuccess, "", 0);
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
			controller.onApduResult(isSuccess, apdu, apduLength);
		}
	}

	@Override
	public final void c(String tlv)
	{
		controller.onTlvReceived(tlv);
	}

	@Override
	public final void b(boolean isAmountConfirmed)
	{
		controller.onAmountConfirmed(isAmountConfirmed);
	}

	@Override
	public final void a(com.bbpos.bbdevice001.i batchTransactionData)
	{
		controller.onTransactionDataReceived(DataConverter.fromDeviceConfig(batchTransactionData));
	}

	@Override
	public final void b(List list)
	{
		// Every element must be a com.bbpos.bbdevice001.i. An empty input forwards an empty list,
		// and a null one throws.
		List result = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
		{
			result.add(DataConverter.fromDeviceConfig((com.bbpos.bbdevice001.i) list.get(i)));
		}
		controller.onTransactionDataListReceived(result);
	}

	@Override
	public final void d(String result)
	{
		controller.onResultReceived(result);
	}

	@Override
	public final void a(e.f receiptType, Hashtable printData)
	{
		CardDetectState cardDetectState;
		// NO_CARD becomes CardDetectState.NONE. Types not listed return without notifying the
		// controller.
		switch (receiptType)
		{
		case TAP_CARD_DETECTED:
			cardDetectState = CardDetectState.TAP_CARD_DETECTED;
			break;
		case BAD_SWIPE:
			cardDetectState = CardDetectState.BAD_SWIPE;
			break;
		case MAG_HEAD_FAIL:
			cardDetectState = CardDetectState.MAG_HEAD_FAIL;
			break;
		case INSERTED_CARD:
			cardDetectState = CardDetectState.INSERTED_CARD;
			break;
		case NOT_ICC:
			cardDetectState = CardDetectState.NOT_ICC;
			break;
		case MCR:
			cardDetectState = CardDetectState.MCR;
			break;
		case MANUAL_PAN_ENTRY:
			cardDetectState = CardDetectState.MANUAL_PAN_ENTRY;
			break;
		case NO_CARD:
			cardDetectState = CardDetectState.NONE;
			break;
		default:
			return;
		}
		controller.onCardDetected(cardDetectState, printData);
	}

	@Override
	public final void b(Hashtable info)
	{
		controller.onInfoReceived(info);
	}

	@Override
	public final void c(boolean isFallback)
	{
		
	}

	@Override
	public final void a(boolean isSuccess, String firmwareVersion)
	{
		controller.onFirmwareResult(isSuccess, firmwareVersion);
	}

	@Override
	public final void b(boolean isSuccess, String kvc)
	{
		controller.onKeyCheckValueResult(isSuccess, kvc);
	}

	@Override
	public final void c(boolean isSuccess, String status)
	{
		controller.onStatusResult(isSuccess, status);
	}

	@Override
	public final void a(String[] values)
	{
		controller.onValueArrayReceived(values);
	}

	@Override
	public final void e(String tlv)
	{
		controller.onTlvResult(tlv);
	}

	@Override
	public final void c(Hashtable info)
	{
		controller.onInfoResult(info);
	}

	@Override
	public final void b(String[] keys)
	{
		controller.onKeysReceived(keys);
	}

	@Override
	public final void a(e.f receiptType, String printData)
	{
	}

	@Override
	public final void r()
	{
		
	}

	@Override
	public final void d(boolean isSuccess)
	{
		
	}

	@Override
	public final void b(boolean isSuccess, Hashtable info)
	{
		controller.onLoadResult(isSuccess, info);
	}

	@Override
	public final void c(boolean isSuccess, Hashtable info)
	{
		controller.onSetupResult(isSuccess, info);
	}

	@Override
	public final void d(boolean isSuccess, Hashtable info)
	{
		controller.onUpdateResult(isSuccess, info);
	}

	@Override
	public final void f(boolean isSuccess, Hashtable info)
	{
		controller.onExchangeResult(isSuccess, info);
	}

	@Override
	public final void d(Hashtable info)
	{
		controller.onInfoTableReceived(info);
	}

	@Override
	public final void a(e.v result, String value)
	{
		
	}

	@Override
	public final void a(e.w result, Hashtable info)
	{
		
	}

	@Override
	public final void e(boolean isSuccess)
	{
		controller.onSettingResult(isSuccess);
	}

	@Override
	public final void e(boolean isSuccess, Hashtable info)
	{
		// The info table must be non-null and carry a numeric "atrLength". parseInt has no
		// fallback here, unlike the apdu handler.
		String apdu = (String) info.get("atr");
		int apduLength = Integer.parseInt((String) info.get("atrLength"));
		String kvc = (String) info.get("ksn");
		// The "ksn" value is passed second, ahead of the atr and its length.
		controller.onAtrResult(isSuccess, kvc, apdu, apduLength);
	}

	@Override
	public final void a(e.y result)
	{
		
	}

	@Override
	public final void a(e.ae tagStatus, String tlv)
	{
		controller.onTlvStatusResult(DataConverter.toTlvStatus(tagStatus), tlv);
	}

	@Override
	public final void f(String pinSession)
	{
		controller.onPinSessionReceived(pinSession);
	}

	@Override
	public final void a(e.af result)
	{
		// The outcome always travels with a new empty table. Results not listed return without a
		// callback.
		TransactionOutcome outcome = null;
		switch (result)
		{
		case APPROVED:
			outcome = TransactionOutcome.APPROVED;
			break;
		case TERMINATED:
			outcome = TransactionOutcome.TERMINATED;
			break;
		case DECLINED:
			outcome = TransactionOutcome.DECLINED;
			break;
		case CANCELED_OR_TIMEOUT:
			outcome = TransactionOutcome.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			outcome = TransactionOutcome.CAPK_FAIL;
			break;
		case NOT_ICC:
			outcome = TransactionOutcome.NOT_ICC;
			break;
		case CARD_BLOCKED:
			outcome = TransactionOutcome.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			outcome = TransactionOutcome.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			outcome = TransactionOutcome.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			outcome = TransactionOutcome.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			outcome = TransactionOutcome.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			outcome = TransactionOutcome.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			outcome = TransactionOutcome.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			outcome = TransactionOutcome.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			outcome = TransactionOutcome.ICC_CARD_REMOVED;
			break;
		case NOT_ACCEPTED:
			// not forwarded to the controller
			outcome = TransactionOutcome.DECLINED;
			return;
		case CANCELED:
			outcome = TransactionOutcome.CANCELED;
			break;
		case TIMEOUT:
			outcome = TransactionOutcome.TIMEOUT;
			break;
		default:
			return;
		}
		controller.onTransactionResult(outcome, new Hashtable<String, String>());
	}

	@Override
	public final void f(boolean isSuccess)
	{
		controller.onToggleResult(isSuccess);
	}

	@Override
	public final void a(e.ae tagStatus)
	{
		controller.onTlvStatusChanged(DataConverter.toTlvStatus(tagStatus));
	}

	@Override
	public final void e(Hashtable info)
	{
		controller.onStatusTableReceived(info);
	}

	@Override
	public final void g(String pinSession)
	{
		controller.onPinSessionUpdated(pinSession);
	}

	@Override
	public final void d(boolean isSuccess, String info)
	{
		// Failures are logged before being forwarded, and success is forwarded silently.
		if (!isSuccess)
		{
			Logger.logError(info);
		}
		controller.onCommandResult(isSuccess, info);
	}

	@Override
	public final void a(e.b interruptReason)
	{
		// Interrupt reasons other than these two are ignored.
		switch(interruptReason)
	    {
	     	case PHONE_NOT_SUPPORTED: controller.onInterrupted(InterruptType.PHONE_NOT_SUPPORTED); break;
	     	case INTERRUPTED: controller.onInterrupted(InterruptType.INTERRUPTED); break;
	    }
	}

	@Override
	public final void a(double percentage)
	{
		// A lower value than already reported only nudges the progress forward, staying below 100
		if (percentage < EmvSwipeController.progress)
		{
			EmvSwipeController.progress++;
			if (EmvSwipeController.progress >= 100)
			{
				EmvSwipeController.progress--;
			}
			controller.onProgress(EmvSwipeController.progress);
			return;
		}
		
		controller.onProgress(percentage);
	}

	@Override
	public final void s()
	{
	}

	@Override
	public final void t()
	{
	}

	@Override
	public final void a(e.d batteryLevel)
	{
		// Only LOW and CRITICALLY_LOW reach the controller. Other levels are ignored.
		switch(batteryLevel)
		{
		case LOW: 
			controller.onBatteryStatus(BatteryState.LOW); 
			break;
			
		case CRITICALLY_LOW:
			controller.onBatteryStatus(BatteryState.CRITICALLY_LOW);
			break;
			
		default:
			break;
		}
	}

	@Override
	public final void u()
	{
		controller.onStandby();
	}

	@Override
	public final void g(boolean isCompleted)
	{
		controller.onCompleted(isCompleted);
	}

	/**
	 * Marks the reader ready without notifying the controller.
	 */
	@Override
	public final void v()
	{
		ready = true;
	}

	/**
	 * Same as v(): sets ready only.
	 */
	@Override
	public final void w()
	{
		ready = true;
	}

	@Override
	public final void a(e.q errorCode, String message)
	{
		// Error codes not listed in this switch are dropped.
		switch(errorCode)
	    {
		case CMD_NOT_AVAILABLE: controller.onDeviceError(DeviceError.CMD_NOT_AVAILABLE, message); break;
		// CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE.
		case CMD_NOT_SUPPORT: controller.onDeviceError(DeviceError.CMD_NOT_AVAILABLE, message); break;
		case COMM_ERROR: controller.onDeviceError(DeviceError.COMM_ERROR, message); break;
		case COMM_LINK_UNINITIALIZED: controller.onDeviceError(DeviceError.COMM_LINK_UNINITIALIZED, message); break;
		case CRC_ERROR: controller.onDeviceError(DeviceError.CRC_ERROR, message); break;
		case DEVICE_BUSY: controller.onDeviceError(DeviceError.DEVICE_BUSY, message); break;
		// Audio start failure stops the session and clears sdkMode but keeps responseData and the
		// device state, unlike the USB cases below.
		case FAIL_TO_START_AUDIO: EmvSwipeController.sdkMode = false; controller.stopSession(); controller.onDeviceError(DeviceError.FAIL_TO_START_AUDIO, message); break;
		// This code is swallowed and reaches no listener.
		case FIRMWARE_NOT_SUPPORTED: break;
		case INPUT_INVALID: controller.onDeviceError(DeviceError.INPUT_INVALID, message); break;
		case CASHBACK_NOT_SUPPORTED: controller.onDeviceError(DeviceError.CASHBACK_NOT_SUPPORTED, message); break;
		case INVALID_FUNCTION_IN_CURRENT_MODE: controller.onDeviceError(DeviceError.INVALID_FUNCTION_IN_CURRENT_MODE, message); break;
		case TIMEOUT: controller.onDeviceError(DeviceError.TIMEOUT, message); break;
		case UNKNOWN: controller.onDeviceError(DeviceError.UNKNOWN, message); break;
		case VOLUME_WARNING_NOT_ACCEPTED: controller.onDeviceError(DeviceError.VOLUME_WARNING_NOT_ACCEPTED, message); break;
		// The three USB failures run the same teardown as a disconnect, then report an error
		// instead of onDeviceDisconnected.
		case USB_DEVICE_NOT_FOUND: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.stopSession(); controller.resetDeviceState(); controller.onDeviceError(DeviceError.USB_DEVICE_NOT_FOUND, message); break;
		case USB_DEVICE_PERMISSION_DENIED: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.stopSession(); controller.resetDeviceState(); controller.onDeviceError(DeviceError.USB_DEVICE_PERMISSION_DENIED, message); break;
		case USB_NOT_SUPPORTED: EmvSwipeController.sdkMode = false; EmvSwipeController.responseData = null; controller.stopSession(); controller.resetDeviceState(); controller.onDeviceError(DeviceError.USB_NOT_SUPPORTED, message); break;
		// WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
		case WAITING_FOR_DEVICE: controller.onDeviceError(DeviceError.DEVICE_BUSY, message); break;
		case HARDWARE_NOT_SUPPORTED: controller.onDeviceError(DeviceError.HARDWARE_NOT_SUPPORTED, message); break;
	    case TAMPER: controller.onDeviceError(DeviceError.TAMPER, message); break;
	    case PCI_ERROR: controller.onDeviceError(DeviceError.PCI_ERROR, message); break;
	    }
	}

	@Override
	public final void I()
	{
		controller.onPromptShown();
	}

	@Override
	public final void x()
	{

	}

	@Override
	public final void y()
	{

	}

	@Override
	public final void z()
	{

	}

	@Override
	public final void A()
	{

	}

	@Override
	public final void h(boolean isSuccess)
	{

	}

	@Override
	public final void g(boolean isSuccess, Hashtable resultObject)
	{

	}

	@Override
	public final void B()
	{

	}

	@Override
	public final void i(boolean isSuccess)
	{

	}

	@Override
	public final void j(boolean isSuccess)
	{
		controller.onModeResult(isSuccess);
	}

	@Override
	public final void C()
	{

	}

	@Override
	public final void D()
	{

	}

	@Override
	public final void E()
	{

	}

	@Override
	public final void h(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void i(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void j(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void k(boolean isSuccess, Hashtable result)
	{

	}

	@Override
	public final void l(boolean isSuccess, Hashtable result)
	{
		controller.onQueryResult(isSuccess, result);
	}

	@Override
	public final void a(e.u cardStatus, Hashtable decodeData)
	{
		controller.onCardStatus(DataConverter.toCardStatus(cardStatus), decodeData);
	}

	@Override
	public final void a(e.ad errorInfo, String message)
	{
		controller.onSessionError(DataConverter.toSessionError(errorInfo), message);
	}

	@Override
	public final void F()
	{
		controller.onReaderIdle();
	}

	@Override
	public final void G()
	{

	}

	@Override
	public final void H()
	{

	}

	@Override
	public final void a(e.h extraInfo)
	{

	}

	@Override
	public final void a(e.i dataInfo)
	{

	}

	@Override
	public final void f(Hashtable maskedTLVData)
	{
		controller.onFilteredDataReceived(DataConverter.filterStatusValues(maskedTLVData));
	}

	@Override
	public final void g(Hashtable statuses)
	{
		controller.onStatusValuesReceived(DataConverter.convertStatusValues(statuses));
	}

	@Override
	public final void J()
	{
		controller.onOperationStarted();
	}

	@Override
	public final void K()
	{
		controller.onOperationStopped();
	}

	@Override
	public final void L()
	{

	}

	@Override
	public final void a(e.a autoConfigInfo, int volumeTuner)
	{

	}

	@Override
	public final void k(boolean isSuccess)
	{

	}

	@Override
	public final void l(boolean isSuccess)
	{

	}

	@Override
	public final void M()
	{
		controller.onReaderBusy();
	}

	@Override
	public final void e(boolean isSuccess, String info)
	{
	}

	@Override
	public final void a(e.ah type, Hashtable info)
	{
		controller.onVasStatus(DataConverter.toVasStatus(type), info);
	}

	@Override
	public final void N()
	{
		controller.onReaderReset();
	}
}
