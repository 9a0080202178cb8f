package com.bbpos.bbdevice;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives results and requests from the device layer and forwards them to the listener. Nearly
 * every callback first resets commandState, then posts the listener call to the main thread.
 */
public class BBDeviceController {

	/**
	 * This field is static, so one listener serves every controller instance. It must be set
	 * before any device callback fires, because the posted runnables call it with no null check.
	 */
	static BBDeviceControllerListener listener;
	/**
	 * Tied to the main looper, so listener methods always run on the UI thread, whichever thread
	 * delivered the device event.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());

	CommandState commandState;

	/**
	 * -1 until onRequestSelectApplication records the size of the offered list.
	 */
	private static int appCount = -1;
	private static boolean amountRequested = false;
	/**
	 * A non-null value makes onRequestSetAmount send the transaction request at once instead of
	 * prompting the listener.
	 */
	private static TransactionType transactionType = null;


	/**
	 * Outcome of a card check, covering no card, insert, swipe, tap and manual entry.
	 */
	public static enum CheckCardResult {
		/** no card **/
		NO_CARD,
		INSERTED_CARD,
		NOT_ICC,
		/** card swiped; bad swipe **/
		BAD_SWIPE,
		/** magnetic card swiped **/
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		/** contactless card detected **/
		TAP_CARD_DETECTED,
		/** manual PAN key in **/
		MANUAL_PAN_ENTRY,
	};

	public static enum PrintResult {
		SUCCESS,
		NO_PAPER_OR_COVER_OPENED,
		WRONG_PRINTER_COMMAND,
		OVERHEAT,
		PRINTER_ERROR,
	}

	/**
	 * Per-tag outcome of a terminal setting update or read. In read results a non-SUCCESS value
	 * replaces the tag's data.
	 */
	public static enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT,
		TAG_NOT_ALLOWED_TO_ACCESS,
		USER_DEFINED_DATA_NOT_ENALBLED,
		TAG_NOT_WRITTEN_CORRECTLY,
		INVALID_VALUE,
	}

	static enum ConnectionType{
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}

	public enum PinEntrySource {
		PHONE,
		KEYPAD,
	}

	public static enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
	}

	public static enum ContactlessStatusTone{
		SUCCESS,
		ALERT,
	}

	public static enum AccountSelectionResult {
		SUCCESS,
		CANCEL,
		TIMEOUT,
		INVALID_SELECTION,
	}

	public static enum DisplayPromptResult {
		CANCELLED_BY_COMMAND,
		DISPLAY_END,
		CONFIRM_BUTTON_PRESSED,
		CANCEL_BUTTON_PRESSED,
		BUTTON_CONFIRMATION_TIMEOUT,
	}

	public static enum FunctionKey {
		F1,
		F2,
		F3,
	}

	/**
	 * The parameters are final so the posted runnable can hand them to the listener after this
	 * method returns.
	 */
	void onReturnEmvReport(final String emvReport) {

		Logger.debug("[BBDeviceController] [onReturnEmvReport] tlv : "+ emvReport);
		// Cleared before posting so the listener can start a new command from inside its callback.
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEmvReport(emvReport);
			}
		});
	}

	/**
	 * This only clears the command state. No listener callback is posted for a mag-stripe card
	 * number.
	 */
	void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, final String cardNumber) {

		Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "+ checkCardResult+ ", cardNumber : "+ cardNumber);
		commandState.reset();
	}

	public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {

		Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> encData) {

		Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : "+ encData);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, encData);
			}
		});
	}

	void onReturnInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> result) {

		Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : "+ isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, result);
			}
		});
	}

	void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> encryptedData) {
		Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : "+ encryptedData);
		commandState.reset();
	}

	void onReturnViposExchangeApduResult(final String encryptedData) {

		Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : "+ encryptedData);
		commandState.reset();
	}

	void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {

		Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : "+ isSuccess+ ", ksn : "+ ksn+ ", atr : "+ atr+ ", atrLength : "+ atrLength);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	void onReturnPowerOffIccResult(final boolean isSuccess) {

		Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : "+ isSuccess);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	void onReturnApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {

		Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : "+ isSuccess+ ", data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	void onReturnPrintResult(final PrintResult printResult) {

		Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : "+ printResult);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	void onReturnAmount(final Hashtable<String, String> amountData) {

		Logger.debug("[BBDeviceController] [onReturnAmount] data : "+ amountData);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAmount(amountData);
			}
		});
	}

	void onReturnUpdateAIDResult(final Hashtable<String, TerminalSettingStatus> statusList) {

		Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + statusList);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(statusList);
			}
		});
	}

	void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> result) {

		Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, result);
			}
		});
	}

	void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus status) {

		Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(status);
			}
		});
	}

	void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> result) {

		Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, result);
			}
		});
	}

	void onReturnReadAIDResult(final Hashtable<String, Object> result) {

		Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(result);
			}
		});
	}

	void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> result) {

		Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadGprsSettingsResult(isSuccess, result);
			}
		});
	}

	// Maps each requested setting tag to the read value, or to the error status on failure
	void dispatchReadTerminalSetting(final TerminalSettingStatus status, final String info){

		// The tag list must be read before reset() below. By the time the posted runnable runs,
		// the command state has been cleared and may hold a newer command. Only a
		// READ_TERMINAL_SETTING command supplies tags; any other command type leaves the name
		// empty.
		final String settingName;
		if(commandState.getCommandType()==CommandState.CommandType.READ_TERMINAL_SETTING){
			settingName = commandState.getData().toUpperCase();
		}else{
			settingName = "";
		}
		// Resetting here, not in the runnable, frees the controller for the next command before
		// the main thread sees this result.
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty name means the request could not be matched, so the result goes out
				// under the fixed key "Unknown DOL" instead.
				if(!settingName.equalsIgnoreCase("")){
					List<String> dataList = BluetoothUtil.parseList(settingName);
					// When several tags were requested, each one gets the same value. On SUCCESS
					// that is the raw info string, so two tags map to one identical string. On
					// failure each maps to the status enum.
					if(dataList.size()>1){
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						for(int i=0; i<dataList.size(); i++){
							if(status == TerminalSettingStatus.SUCCESS){
								result.put(dataList.get(i).toUpperCase(), info);

							}else{
								result.put(dataList.get(i).toUpperCase(), status);
							}
						}

						// Delivery goes through onReturnReadTerminalSettingResult, which resets
						// the command state again and posts a second time. The listener therefore
						// hears the result one main-looper pass later than this runnable.
						onReturnReadTerminalSettingResult(result);
					}else{
						// With a single tag, the key is the whole upper-cased request string
						// rather than the parsed entry.
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						if(status == TerminalSettingStatus.SUCCESS){
							result.put(settingName, info);
						}else{
							result.put(settingName, status);
						}

						onReturnReadTerminalSettingResult(result);
					}

				}else{
					Hashtable<String, Object> result = new Hashtable<String, Object>();
					if(status == TerminalSettingStatus.SUCCESS){
						result.put("Unknown DOL", info);
					}else{
						result.put("Unknown DOL", status);
					}

					onReturnReadTerminalSettingResult(result);
				}
			}
		});
	}

	/**
	 * Also reached from the runnable in dispatchReadTerminalSetting. In that case this reset runs
	 * on the main thread.
	 */
	void onReturnReadTerminalSettingResult(final Hashtable<String, Object> result) {

		Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadTerminalSettingResult(result);
			}
		});
	}

	void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> result) {

		Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, result);
			}
		});
	}

	void onDeviceDisplayingPrompt() {
		Logger.debug("[BBDeviceController] [onDeviceDisplayingPrompt]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceDisplayingPrompt();
			}
		});
	}

	void onRequestKeypadResponse() {
		Logger.debug("[BBDeviceController] [onRequestKeypadResponse]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestKeypadResponse();
			}
		});
	}

	void onReturnDisplayPromptResult(final DisplayPromptResult promptResult) {
		Logger.debug("[BBDeviceController] [onReturnDisplayPromptResult] result : " + promptResult);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisplayPromptResult(promptResult);
			}
		});
	}

	void onReturnFunctionKey(final FunctionKey functionKey) {
		Logger.debug("[BBDeviceController] [onReturnFunctionKey] funcKey : " + functionKey);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnFunctionKey(functionKey);
			}
		});
	}

	void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		Logger.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	void onReturnEnableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	void onReturnDisableInputAmountResult(final boolean isSuccess) {
		Logger.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	void onPrintDataCancelled() {
		Logger.debug("[BBDeviceController] [onPrintDataCancelled]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	void onPrintDataEnd() {
		Logger.debug("[BBDeviceController] [onPrintDataEnd]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {

		Logger.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : "+ isSuccess+ ", data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Secure results are only delivered when the listener also implements
				// SecureController.SecureCallback. With any other listener they are dropped
				// without notice.
				if(listener instanceof SecureController.SecureCallback){
					((SecureController.SecureCallback) listener).onReturnKeyExchangeResult(isSuccess, data);
				}
			}
		});
	}

	void onRequestPanConfirm() {

		Logger.debug("[BBDeviceController] [onRequestPanConfirm]");
		commandState.reset();
	}

	void onReturnPanConfirmResult(boolean isConfirm) {

		Logger.debug("[BBDeviceController] [onReturnPanConfirmResult]");
		commandState.reset();
	}

	void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> result) {

		Logger.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : "+ isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(listener instanceof SecureController.SecureCallback){
					((SecureController.SecureCallback) listener).onReturnInjectMasterKeyResult(isSuccess, result);
				}
			}
		});
	}

	void onReturnIntegrityCheckResult(final boolean isAuthentic) {

		Logger.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isAuthentic);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(listener instanceof SecureController.SecureCallback){
					((SecureController.SecureCallback) listener).onReturnIntegrityCheckResult(isAuthentic);
				}
			}
		});
	}

	void onReturnDisableInjectMasterKey(boolean isSuccess) {

		Logger.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		commandState.reset();

	}

	/**
	 * The device asks for the amount. If a transaction type is already stored, the request is
	 * answered directly without consulting the listener.
	 */
	void onRequestSetAmount() {
		Logger.debug("[BBDeviceController] [onRequestSetAmount]");
		commandState.reset();
		toSPoCFunctionRandom2MinAttestation();
		// toSPoCFunctionRandom2MinAttestation has already run at this point, whichever branch is
		// taken.
		if (transactionType != null) {
			sendTransactionRequest();
		}else {
			// The flag records that the device is waiting on an amount, so the listener's later
			// answer can be matched to this request.
			amountRequested = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestSetAmount();
				}
			});
		}
	}

	void onRequestSelectApplication(final ArrayList<String> aidList) {
		Logger.debug("[BBDeviceController] [onRequestSelectApplication] appList : "+ aidList);
		commandState.reset();
		toSPoCFunctionRandom2MinAttestation();
		// Stores how many applications were offered. It stays at -1 until the first list arrives.
		// A null list throws here, before anything is posted.
		appCount = aidList.size();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestSelectApplication(aidList);
			}
		});
	}

	void onRequestPinEntry(final PinEntrySource source) {
		Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : "+ source);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(source);
			}
		});
	}

	void onRequestCheckServerConnectivity() {
		Logger.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// This request never reaches the listener. The controller answers the device
				// itself, always reporting connectivity as available.
				sendServerConnectivity(true);
			}
		});
	}

	void onRequestOnlineProcess(final String tlv) {
		Logger.debug("[BBDeviceController] [onRequestOnlineProcess] tlv : "+ tlv);
		commandState.reset();
		toSPoCFunctionRandom2MinAttestation();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestOnlineProcess(tlv);
			}
		});
	}

	void onRequestTerminalTime() {
		Logger.debug("[BBDeviceController] [onRequestTerminalTime]");
		commandState.reset();
		toSPoCFunctionRandom2MinAttestation();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	void onRequestDisplayText(final DisplayText displayText) {
		Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : "+ displayText);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	void onRequestDisplayAsterisk(final int number) {
		Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : "+ number);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayAsterisk(number);
			}
		});
	}

	void onRequestDisplayLEDIndicator(final ContactlessStatus displayLEDIndicator) {
		Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + displayLEDIndicator);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayLEDIndicator(displayLEDIndicator);
			}
		});
	}

	void onRequestProduceAudioTone(final ContactlessStatusTone contactlessStatusTone) {
		Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + contactlessStatusTone);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestProduceAudioTone(contactlessStatusTone);
			}
		});
	}

	void onRequestClearDisplay() {
		Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	void onRequestReferProcess(String informationDisplay) {
		Logger.debug("[BBDeviceController] [onRequestReferProcess] pan : "+ informationDisplay);
		commandState.reset();
	}
}
