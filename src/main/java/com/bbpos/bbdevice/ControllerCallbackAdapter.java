package com.bbpos.bbdevice;

import com.bbpos.audiocodec.CardConfig;
import com.bbpos.audiocodec.EmvListener;
import com.bbpos.audiocodec.OtaSupport.CardCheckStatus;
import com.bbpos.audiocodec.OtaSupport.EmvResult;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards device callbacks to the controller, translating the device-side
 * enums into the controller's own enums.
 */
final class ControllerCallbackAdapter implements EmvListener {
	/**
	 * Every callback is forwarded to this controller and the adapter keeps no other state.
	 * Enum-typed callbacks are translated case by case, and any device value without a matching
	 * case reaches the controller as null.
	 */
	private BBDeviceController controller;

	/**
	 * The controller is stored as given. A null controller fails only at the first callback that
	 * goes through this field. Callbacks that call BBDeviceController directly still run.
	 */
	protected ControllerCallbackAdapter(BBDeviceController paramBBDeviceController) {
		this.controller = paramBBDeviceController;
	}

	@Override
	public final void onPromptEvent(boolean paramBoolean, String paramString) {
		this.controller.handlePromptEvent(paramBoolean, paramString);
	}

	@Override
	public final void onAudioAutoConfigError(AudioAutoConfigError paramAudioAutoConfigStatus) {
		// The null check comes before the switch because ordinal() on null would throw
		// NullPointerException. A null status is passed straight through instead.
		if(paramAudioAutoConfigStatus == null){
			this.controller.handleAudioAutoConfigError(null);
			return;
		}
		BBDeviceController.AudioAutoConfigError localAudioAutoConfigError = null;
		// The switch keys come from a lookup array indexed by the device enum's ordinal. Case
		// numbers are positions in that table, not ordinals, so reordering the device enum changes
		// nothing here as long as the table follows it. A key without a case leaves the result
		// null, and that null is still forwarded.
		switch (DeviceDataConverter.autoConfigErrorKeys()[paramAudioAutoConfigStatus.ordinal()]) {
			case 1:
				localAudioAutoConfigError = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
				break;
			case 2:
				localAudioAutoConfigError = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
				break;
		}
		this.controller.handleAudioAutoConfigError(localAudioAutoConfigError);
	}

	@Override
	public final void onAudioLevelChanged(double paramDouble) {
		this.controller.handleAudioLevelChanged(paramDouble);
	}

	@Override
	public final void onReady() {
		// This is a static call on BBDeviceController, so it does not use the controller held by
		// this adapter. The same holds for the other class-qualified calls below.
		BBDeviceController.handleReady();
	}

	@Override
	public final void onBatteryStatusChanged(BatteryStatus paramBatteryLevel) {
		if(paramBatteryLevel == null){
			this.controller.handleBatteryStatusChanged(null);
			return;
		}
		BBDeviceController.BatteryStatus localBatteryStatus = null;
		// Only two battery levels have a counterpart. Any other level is forwarded as null, so the
		// controller must accept null as "no mapped status".
		switch (DeviceDataConverter.batteryStatusKeys()[paramBatteryLevel.ordinal()]) {
			case 1:
				localBatteryStatus = BBDeviceController.BatteryStatus.LOW;
				break;
			case 2:
				localBatteryStatus = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
				break;
		}
		this.controller.handleBatteryStatusChanged(localBatteryStatus);
	}

	@Override
	public final void onStatusChanged(boolean paramBoolean) {
		this.controller.handleStatusChanged(paramBoolean);
	}

	@Override
	public final void onStartup() {
		this.controller.handleStartup();
	}

	@Override
	public final void onShutdown() {
		this.controller.handleShutdown();
	}

	@Override
	public final void onError(Error paramErrorCode, String paramString) {
		if(paramErrorCode == null){
			this.controller.handleError(null, paramString);
			return;
		}
		BBDeviceController.Error localError = null;
		// Key 4 has no case, so that error reaches the controller as null with its message still
		// attached. Keys 6 to 9 all collapse to INPUT_INVALID, so the controller cannot tell those
		// four device codes apart.
		switch (DeviceDataConverter.errorKeys()[paramErrorCode.ordinal()]) {
			case 1:
				localError = BBDeviceController.Error.UNKNOWN;
				break;
			case 2:
				localError = BBDeviceController.Error.CMD_NOT_AVAILABLE;
				break;
			case 3:
				localError = BBDeviceController.Error.TIMEOUT;
				break;
			case 5:
				localError = BBDeviceController.Error.DEVICE_BUSY;
				break;
			case 6:
				localError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 7:
				localError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 8:
				localError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 9:
				localError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 10:
				localError = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
				break;
			case 11:
				localError = BBDeviceController.Error.CRC_ERROR;
				break;
			case 12:
				localError = BBDeviceController.Error.COMM_ERROR;
				break;
			case 13:
				localError = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case 14:
				localError = BBDeviceController.Error.FAIL_TO_START_AUDIO;
				break;
			case 15:
				localError = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
				break;
			case 16:
				localError = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
				break;
			case 17:
				localError = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
				break;
			case 18:
				localError = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
				break;
			case 19:
				localError = BBDeviceController.Error.USB_NOT_SUPPORTED;
		}
		this.controller.handleError(localError, paramString);
	}

	@Override
	public final void onInitialized() {
		this.controller.handleInitialized();
	}

	@Override
	public final void onTimeout() {
		BBDeviceController.handleTimeout();
	}

	@Override
	public final void onCancelled() {
		this.controller.handleCancelled();
	}

	@Override
	@Deprecated
	public final void onWaiting() {
		// This always reports true, because the device callback carries no flag of its own.
		this.controller.handleWaiting(true);
	}

	@Override
	public final void onCompleted() {
		this.controller.handleCompleted();
	}

	@Override
	public final void onDisplayText(DisplayText paramDisplayMessage) {
		if(paramDisplayMessage == null){
			this.controller.handleDisplayText(null);
			return;
		}
		BBDeviceController.DisplayText localDisplayText = null;
		// Only some display messages have a counterpart. Keys such as 1, 2, 5, 15 and 17 have no
		// case, so the controller still receives a call, but with null text.
		switch (DeviceDataConverter.displayTextKeys()[paramDisplayMessage.ordinal()]) {
			case 3:
				localDisplayText = BBDeviceController.DisplayText.APPROVED;
				break;
			case 4:
				localDisplayText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
				break;
			case 7:
				localDisplayText = BBDeviceController.DisplayText.DECLINED;
				break;
			case 8:
				localDisplayText = BBDeviceController.DisplayText.ENTER_AMOUNT;
				break;
			case 9:
				localDisplayText = BBDeviceController.DisplayText.ENTER_PIN;
				break;
			case 10:
				localDisplayText = BBDeviceController.DisplayText.INCORRECT_PIN;
				break;
			case 11:
				localDisplayText = BBDeviceController.DisplayText.INSERT_CARD;
				break;
			case 12:
				localDisplayText = BBDeviceController.DisplayText.NOT_ACCEPTED;
				break;
			case 13:
				localDisplayText = BBDeviceController.DisplayText.PIN_OK;
				break;
			case 14:
				localDisplayText = BBDeviceController.DisplayText.PLEASE_WAIT;
				break;
			case 16:
				localDisplayText = BBDeviceController.DisplayText.REMOVE_CARD;
				break;
			case 18:
				localDisplayText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
				break;
			case 19:
				localDisplayText = BBDeviceController.DisplayText.TRY_AGAIN;
				break;
			case 20:
				localDisplayText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case 21:
				localDisplayText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
				break;
			case 24:
				localDisplayText = BBDeviceController.DisplayText.PROCESSING;
				break;
			case 28:
				localDisplayText = BBDeviceController.DisplayText.LAST_PIN_TRY;
				break;
			case 29:
				localDisplayText = BBDeviceController.DisplayText.PRESENT_CARD;
				break;
			case 30:
				localDisplayText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
				break;
			case 31:
				localDisplayText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case 32:
				localDisplayText = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
				break;
			case 33:
				localDisplayText = BBDeviceController.DisplayText.AUTHORISING;
				break;
			case 34:
				localDisplayText = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case 35:
				localDisplayText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case 36:
				localDisplayText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case 42:
				localDisplayText = BBDeviceController.DisplayText.NOT_ICC_CARD;
				break;
			case 43:
				localDisplayText = BBDeviceController.DisplayText.CARD_INSERTED;
				break;
			case 44:
				localDisplayText = BBDeviceController.DisplayText.CARD_REMOVED;
				break;
			case 45:
				localDisplayText = BBDeviceController.DisplayText.NO_EMV_APPS;
		}
		this.controller.handleDisplayText(localDisplayText);
	}

	@Override
	public final void onDeviceAttributesCardInserted() {
		this.controller.handleDeviceAttributesCardInserted();
	}

	@Override
	public final void onDataReceived(String paramString) {
		this.controller.handleDataReceived(paramString);
	}

	@Override
	@Deprecated
	public final void onLegacyEvent() {
		this.controller.handleLegacyEvent();
	}

	/**
	 * The callback is consumed here and nothing is forwarded.
	 */
	@Override
	@Deprecated
	public final void onNoop() {
	}

	@Override
	public final void onDataList(ArrayList paramArrayList) {
		this.controller.handleDataList(paramArrayList);
	}

	@Override
	public final void onCardInserted() {
		this.controller.handleCardInserted();
	}

	@Override
	public final void onCardRemoved() {
		this.controller.handleCardRemoved();
	}

	@Override
	public final void onDeviceNameChanged(String paramString) {
		BBDeviceController.handleDeviceNameChanged(paramString);
	}

	@Override
	public final void onApduResponse(boolean paramBoolean, String paramString, int paramInt) {
		// The response goes under "apdu" and its length under "apduLength", with the length boxed
		// as an Integer.
		Hashtable localHashtable = new Hashtable();
		localHashtable.put("apdu", paramString);
		localHashtable.put("apduLength", Integer.valueOf(paramInt));
		this.controller.handleApduResult(paramBoolean, localHashtable);
	}

	@Override
	public final void onCommandResult(boolean paramBoolean, String paramString) {
		// This uses the same handler as onApduResponse, but the map has no "apduLength" entry.
		// Readers of that key get null for command results.
		Hashtable localHashtable = new Hashtable();
		localHashtable.put("apdu", paramString);
		this.controller.handleApduResult(paramBoolean, localHashtable);
	}

	@Override
	public final void onKsnReceived(String paramString) {
		this.controller.handleKsnReceived(paramString);
	}

	@Override
	public final void onCardConfig(CardConfig paramCardConfig) {
		this.controller.handleCardConfig(DeviceDataConverter.toCapk(paramCardConfig));
	}

	@Override
	public final void onTlvItems(List paramList) {
		// Items are converted in list order, so each output position matches its input position.
		// An empty list forwards an empty list, and a null list throws NullPointerException at
		// size().
		List localArrayList = new ArrayList();
		for (int i = 0; i < paramList.size(); i++)
			localArrayList.add(DeviceDataConverter.toCapk((CardConfig) paramList.get(i)));
		this.controller.handleTlvItems(localArrayList);
	}

	@Override
	public final void onSerialNumber(String paramString) {
		this.controller.handleSerialNumber(paramString);
	}

	@Override
	public final void onReadyState(boolean paramBoolean) {
		this.controller.handleReadyState(paramBoolean);
	}

	@Override
	public final void onCheckCardResult(CardCheckStatus paramCheckCardStatus, Hashtable paramHashtable) {
		if(paramCheckCardStatus == null){
			this.controller.handleCheckCardResult(null, paramHashtable);
			return;
		}
		BBDeviceController.CheckCardResult localCheckCardResult = null;
		// Keys 5 and 8 both become MSR. Keys 7 and 9 have no case and arrive as null alongside the
		// data table.
		switch (DeviceDataConverter.checkCardResultKeys()[paramCheckCardStatus.ordinal()]) {
			case 1:
				localCheckCardResult = BBDeviceController.CheckCardResult.NO_CARD;
				break;
			case 2:
				localCheckCardResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
				break;
			case 3:
				localCheckCardResult = BBDeviceController.CheckCardResult.NOT_ICC;
				break;
			case 4:
				localCheckCardResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
				break;
			case 5:
				localCheckCardResult = BBDeviceController.CheckCardResult.MSR;
				break;
			case 6:
				localCheckCardResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
				break;
			case 8:
				localCheckCardResult = BBDeviceController.CheckCardResult.MSR;
				break;
			case 10:
				localCheckCardResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
				break;
			case 11:
				localCheckCardResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
				break;
			case 12:
				localCheckCardResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
		}
		this.controller.handleCheckCardResult(localCheckCardResult, paramHashtable);
	}

	@Override
	public final void onEmvResult(Hashtable paramHashtable) {
		this.controller.handleEmvResult(paramHashtable);
	}

	@Override
	public final void onRawCommand(boolean paramBoolean, String paramString) {
		BBDeviceController.handleRawCommand(paramBoolean, paramString);
	}

	@Override
	public final void onSecureCommand(boolean paramBoolean, String paramString) {
		this.controller.handleSecureCommand(paramBoolean, paramString);
	}

	@Override
	public final void onSecureResponse(boolean paramBoolean, String paramString) {
		this.controller.handleSecureResponse(paramBoolean, paramString);
	}

	@Override
	public final void onKeyList(String[] paramArrayOfString) {
		BBDeviceController.handleKeyList(paramArrayOfString);
	}

	@Override
	public final void onDeviceInfo(String paramString) {
		this.controller.handleDeviceInfo(paramString);
	}

	@Override
	public final void onEncryptedData(Hashtable paramHashtable) {
		this.controller.handleEncryptedData(paramHashtable);
	}

	@Override
	public final void onOptionList(String[] paramArrayOfString) {
		BBDeviceController.handleOptionList(paramArrayOfString);
	}

	@Override
	public final void onCardData(boolean paramBoolean, Hashtable paramHashtable) {
		this.controller.handleCardData(paramBoolean, paramHashtable);
	}

	@Override
	public final void onPinEncryptResult(boolean paramBoolean, Hashtable paramHashtable) {
		// This goes to onReturnEncryptPinResult rather than a handle method. The success flag and
		// table are passed as received.
		this.controller.onReturnEncryptPinResult(paramBoolean, paramHashtable);
	}

	@Override
	public final void onTransactionInfo(Hashtable paramHashtable) {
		BBDeviceController.handleTransactionInfo(paramHashtable);
	}

	@Override
	public final void onTransactionRecord(boolean paramBoolean, Hashtable paramHashtable) {
		this.controller.handleTransactionRecord(paramBoolean, paramHashtable);
	}

	@Override
	public final void onNfcDetectCard(NfcDetectCardResult paramCardStatus, Hashtable paramHashtable) {
		if(paramCardStatus == null){
			this.controller.handleNfcDetectCard(null, paramHashtable);
			return;
		}
		BBDeviceController.NfcDetectCardResult localNfcDetectCardResult = null;
		// Seven card states map one to one. Any other key yields a null result, with the data
		// table still forwarded.
		switch (DeviceDataConverter.nfcDetectCardResultKeys()[paramCardStatus.ordinal()]) {
			case 1:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case 2:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case 3:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case 4:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case 5:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case 6:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			case 7:
				localNfcDetectCardResult = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
		}
		this.controller.handleNfcDetectCard(localNfcDetectCardResult, paramHashtable);
	}

	@Override
	public final void onLedState(boolean paramBoolean) {
		this.controller.handleLedState(paramBoolean);
	}

	@Override
	public final void onSignatureData(boolean paramBoolean, String paramString1, String paramString2, int paramInt) {
		this.controller.handleSignatureData(paramBoolean, paramString1, paramString2, paramInt);
	}

	@Override
	public final void onEmvTransaction(TerminalSettingStatus paramTlvStatus, String paramString) {
		// The status is passed to DeviceDataConverter.toTerminalSettingStatus without a null check here.
		this.controller.handleEmvTransaction(DeviceDataConverter.toTerminalSettingStatus(paramTlvStatus), paramString);
	}

	@Override
	public final void onFirmwareInfo(String paramString) {
		this.controller.handleFirmwareInfo(paramString);
	}

	@Override
	public final void onTransactionResult(TransactionResult paramTransactionResultCode, Hashtable paramHashtable) {
		if(paramTransactionResultCode == null){
			this.controller.handleTransactionResult(null, paramHashtable);
			return;
		}
		BBDeviceController.TransactionResult localTransactionResult = null;
		// Keys 3 and 8 both become DECLINED, so the controller cannot tell which device code
		// caused a decline. Keys above 17 arrive as null.
		switch (DeviceDataConverter.transactionResultKeys()[paramTransactionResultCode.ordinal()]) {
			case 1:
				localTransactionResult = BBDeviceController.TransactionResult.APPROVED;
				break;
			case 2:
				localTransactionResult = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case 3:
				localTransactionResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case 4:
				localTransactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case 5:
				localTransactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case 6:
				localTransactionResult = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case 7:
				localTransactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
				break;
			case 8:
				localTransactionResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case 9:
				localTransactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case 10:
				localTransactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case 11:
				localTransactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case 12:
				localTransactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			case 13:
				localTransactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case 14:
				localTransactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case 15:
				localTransactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case 16:
				localTransactionResult = BBDeviceController.TransactionResult.CANCELED;
				break;
			case 17:
				localTransactionResult = BBDeviceController.TransactionResult.TIMEOUT;
		}
		this.controller.handleTransactionResult(localTransactionResult, paramHashtable);
	}

	@Override
	public final void onBeepState(boolean paramBoolean) {
		this.controller.handleBeepState(paramBoolean);
	}

	@Override
	public final void onTransactionStatus(TerminalSettingStatus paramTlvStatus) {
		this.controller.handleTransactionStatus(DeviceDataConverter.toTerminalSettingStatus(paramTlvStatus));
	}

	@Override
	public final void onDeviceAttributes(Hashtable paramHashtable) {
		BBDeviceController.handleDeviceAttributes(paramHashtable);
	}

	@Override
	public final void onDeviceMessage(String paramString) {
		BBDeviceController.handleDeviceMessage(paramString);
	}

	@Override
	public final void onLog() {
		BBDeviceController.handleLog();
	}

	@Override
	public final void onConnectionLost() {
		this.controller.handleConnectionLost();
	}

	@Override
	public final void onDisconnected() {
		this.controller.handleDisconnected();
	}

	@Override
	public final void onCheckCardMode(CheckCardMode paramCardEntryMode) {
		if(paramCardEntryMode == null){
			this.controller.handleCheckCardMode(null);
			return;
		}
		BBDeviceController.CheckCardMode localCheckCardMode = null;
		// Keys 1 to 8 map one to one. Any other entry mode reaches the controller as null.
		switch (DeviceDataConverter.checkCardModeKeys()[paramCardEntryMode.ordinal()]) {
			case 1:
				localCheckCardMode = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case 2:
				localCheckCardMode = BBDeviceController.CheckCardMode.INSERT;
				break;
			case 3:
				localCheckCardMode = BBDeviceController.CheckCardMode.TAP;
				break;
			case 4:
				localCheckCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case 5:
				localCheckCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
				break;
			case 6:
				localCheckCardMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
				break;
			case 7:
				localCheckCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case 8:
				localCheckCardMode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
		}
		this.controller.handleCheckCardMode(localCheckCardMode);
	}

	@Override
	public final void onSettingsChanged(boolean paramBoolean, Hashtable paramHashtable) {
		this.controller.handleSettingsChanged(paramBoolean, paramHashtable);
	}

	@Override
	public final void onPowerState(boolean paramBoolean) {
		this.controller.handlePowerState(paramBoolean);
	}

	@Override
	public final void onCommandData(boolean paramBoolean, Hashtable paramHashtable) {
		this.controller.handleCommandData(paramBoolean, paramHashtable);
	}

	@Override
	public final void onSessionError(SessionError paramSessionError, String paramString) {
		if(paramSessionError ==null){
			this.controller.handleSessionError(null,paramString);
			return;
		}
		BBDeviceController.SessionError localSessionError = null;
		// Four session errors have a counterpart. Other keys arrive as null, and the message
		// string is still passed along.
		switch (DeviceDataConverter.sessionErrorKeys()[paramSessionError.ordinal()]) {
			case 1:
				localSessionError = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case 2:
				localSessionError = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case 3:
				localSessionError = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			case 4:
				localSessionError = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
		}
		this.controller.handleSessionError(localSessionError, paramString);
	}

	@Override
	public final void onSessionEnded() {
		this.controller.handleSessionEnded();
	}

	@Override
	public final void onPinData(Hashtable paramHashtable) {
		// The raw table is converted before forwarding, so the controller receives the converted
		// form rather than the device-side table.
		this.controller.handlePinData(DeviceDataConverter.convertSettings(paramHashtable));
	}

	@Override
	public final void onKeyInfoData(Hashtable paramHashtable) {
		// The key info table is converted by DeviceDataConverter before forwarding, in the same way as
		// the PIN data.
		this.controller.handleKeyInfoData(DeviceDataConverter.convertSettings(paramHashtable));
	}

	@Override
	public final void onKeyUpdate() {
		this.controller.handleKeyUpdate();
	}

	@Override
	public final void onPinEntryComplete() {
		this.controller.handlePinEntryComplete();
	}

	@Override
	public final void onPinCancel() {
		this.controller.handlePinCancel();
	}

	@Override
	public final void onVasResult(VASResult paramVasStatus, Hashtable paramHashtable) {
		if(paramVasStatus == null){
			// A null status is forwarded to onReturnVasResult with the data table still attached.
			this.controller.onReturnVasResult(null, paramHashtable);
			return;
		}
		BBDeviceController.VASResult localVASResult = null;
		// Seven VAS states map one to one. Any other key yields a null result.
		switch (DeviceDataConverter.vasResultKeys()[paramVasStatus.ordinal()]) {
			case 1:
				localVASResult = BBDeviceController.VASResult.SUCCESS;
				break;
			case 2:
				localVASResult = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case 3:
				localVASResult = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case 4:
				localVASResult = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case 5:
				localVASResult = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case 6:
				localVASResult = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			case 7:
				localVASResult = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
		}
		this.controller.onReturnVasResult(localVASResult,paramHashtable);
	}

	@Override
	public final void onPresentCard() {
		this.controller.handlePresentCard();
	}

	// The calls below reach BBDeviceController sinks named after the event.
	@Override
	public final void onResult(boolean paramBoolean) {
		this.controller.handleResult(paramBoolean);
	}

	@Override
	public final void onFinish() {
		this.controller.handleFinish();
	}

	@Override
	public final void onReset() {
		this.controller.handleReset();
	}

	@Override
	public final void onSync() {
		this.controller.handleSync();
	}

	@Override
	public final void onRequestAdviceProcess(String tlv) {
		this.controller.handleRequestAdviceProcess(tlv);
	}

	@Override
	public final void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {
		this.controller.handleAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
	}

	@Override
	public final void onReturnBatchData(String tlv) {
		this.controller.handleReturnBatchData(tlv);
	}

	@Override
	public final void onBatchDataDetected() {
		this.controller.handleBatchDataDetected();
	}

	@Override
	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
		this.controller.handleReturnCancelCheckCardResult(isSuccess);
	}

	@Override
	public final void onReturnCAPKLocation(String location) {
		this.controller.handleReturnCAPKLocation(location);
	}

	@Override
	public final void onRequestCheckServerConnectivity() {
		this.controller.handleRequestCheckServerConnectivity();
	}

	@Override
	public final void onRequestClearDisplay() {
		this.controller.handleRequestClearDisplay();
	}

	@Override
	public final void onDevicePlugged() {
		this.controller.handleDevicePlugged();
	}

	@Override
	public final void onDeviceReset() {
		this.controller.handleDeviceReset();
	}

	@Override
	public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		this.controller.handleReturnEmvCardBalance(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardDataResultAlt(boolean isSuccess, String tlv) {
		this.controller.handleReturnEmvCardDataResultAlt(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		this.controller.handleReturnEmvCardDataResult(isSuccess, tlv);
	}

	@Override
	public final void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		this.controller.handleReturnEmvCardNumber(isSuccess, cardNumber);
	}

	@Override
	public final void onReturnEmvLoadLog(String[] list) {
		this.controller.handleReturnEmvLoadLog(list);
	}

	@Override
	public final void onReturnEmvReport(String tlv) {
		this.controller.handleReturnEmvReport(tlv);
	}

	@Override
	public final void onReturnEmvTransactionLog(String[] list) {
		this.controller.handleReturnEmvTransactionLog(list);
	}

	@Override
	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
		this.controller.handleReturnEncryptDataResult(isSuccess, data);
	}

	@Override
	public final void onEnterStandbyMode() {
		this.controller.handleEnterStandbyMode();
	}

	@Override
	public final void onRequestFinalConfirm() {
		this.controller.handleRequestFinalConfirm();
	}

	@Override
	public final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable table) {
		this.controller.handleReturnInjectMasterKeyResult(isSuccess, table);
	}

	@Override
	public final void onReturnIntegrityCheckResult(boolean isSuccess) {
		this.controller.handleReturnIntegrityCheckResult(isSuccess);
	}

	@Override
	public final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) {
		this.controller.handleReturnKeyExchangeResult(isSuccess, data);
	}

	@Override
	public final void onReturnKsn(Hashtable table) {
		this.controller.handleReturnKsn(table);
	}

	@Override
	public final void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable data) {
		this.controller.handleReturnNfcDataExchangeResult(isSuccess, data);
	}

	@Override
	public final void onNoDeviceDetected() {
		this.controller.handleNoDeviceDetected();
	}

	@Override
	public final void onOnlineProcessDataDetected() {
		this.controller.handleOnlineProcessDataDetected();
	}

	@Override
	public final void onRequestPinEntry() {
		this.controller.handleRequestPinEntry();
	}

	@Override
	public final void onPowerButtonPressed() {
		this.controller.handlePowerButtonPressed();
	}

	@Override
	public final void onRequestReferProcess(String pan) {
		this.controller.handleRequestReferProcess(pan);
	}

	@Override
	public final void onReturnReversalData(String tlv) {
		this.controller.handleReturnReversalData(tlv);
	}

	@Override
	public final void onReversalDataDetected() {
		this.controller.handleReversalDataDetected();
	}

	@Override
	public final void onRequestSetAmount() {
		this.controller.handleRequestSetAmount();
	}

	@Override
	public final void onRequestStartEmv() {
		this.controller.handleRequestStartEmv();
	}

	@Override
	public final void onReturnStartEmvResult(EmvResult result, String ksn) {
		this.controller.handleReturnStartEmvResult(result, ksn);
	}

	@Override
	public final void onRequestTerminalTime() {
		this.controller.handleRequestTerminalTime();
	}

	@Override
	public final void onReturnTransactionLog(String tlv) {
		this.controller.handleReturnTransactionLog(tlv);
	}

	@Override
	public final void onReturnUpdateCAPKResult(boolean isSuccess) {
		this.controller.handleReturnUpdateCAPKResult(isSuccess);
	}

	@Override
	public final void onUsbConnected() {
		this.controller.handleUsbConnected();
	}

	@Override
	public final void onUsbDisconnected() {
		this.controller.handleUsbDisconnected();
	}

	@Override
	public final void onRequestVerifyID(String tlv) {
		this.controller.handleRequestVerifyID(tlv);
	}

	@Override
	public final void onReturnViposBatchExchangeApduResult(Hashtable table) {
		this.controller.handleReturnViposBatchExchangeApduResult(table);
	}

	@Override
	public final void onReturnViposExchangeApduResult(String apdu) {
		this.controller.handleReturnViposExchangeApduResult(apdu);
	}
}
