/*
 * Adapts EmvListener callbacks into calls on a BBDeviceController. Most callbacks hand their
 * arguments unchanged to an instance method of the held controller. Some, such as onReady,
 * onTimeout, onKeyList and onLog, call static methods of BBDeviceController and bypass the held
 * reference. Enum arguments follow one pattern: a null value is forwarded as null; otherwise the
 * value's ordinal indexes a key table from DeviceDataConverter and a switch on that key picks the
 * outgoing constant. Card configurations, terminal-setting statuses and the PIN and key-info
 * tables are converted through DeviceDataConverter before forwarding, and the class imposes no
 * call order of its own.
 */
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
	protected ControllerCallbackAdapter(BBDeviceController deviceController) {
		// Each callback reads this field when it runs, so the controller bound here receives every
		// instance-dispatched event for the adapter's lifetime; nothing in this class reassigns
		// it.
		this.controller = deviceController;
	}

	/**
	 * The flag and message reach the controller exactly as received, with no null check on the
	 * message.
	 */
	@Override
	public final void onPromptEvent(boolean isConfirmed, String message) {
		this.controller.handlePromptEvent(isConfirmed, message);
	}

	@Override
	public final void onAudioAutoConfigError(AudioAutoConfigError error) {
		// The null check comes before the switch because ordinal() on null would throw
		// NullPointerException. A null status is passed straight through instead.
		if(error == null){
			this.controller.handleAudioAutoConfigError(null);
			return;
		}
		// Starting at null means a key with no case below leaves nothing assigned, so the forward
		// after the switch sends null instead of failing to compile on an unassigned variable.
		BBDeviceController.AudioAutoConfigError mappedError = null;
		// The switch keys come from a lookup array indexed by the device enum's ordinal. Case
		// numbers are positions in that table, not ordinals, so reordering the device enum changes
		// nothing here as long as the table follows it. A key without a case leaves the result
		// null, and that null is still forwarded.
		switch (DeviceDataConverter.autoConfigErrorKeys()[error.ordinal()]) {
			// Worked example: if the key table holds 2 at this value's ordinal, the switch reaches
			// case 2 and INTERRUPTED is forwarded; a key of 0 or 3 matches no case and null is
			// forwarded. The table needs an entry for every ordinal of the incoming enum, or the
			// index throws ArrayIndexOutOfBoundsException.
			case 1:
				mappedError = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
				break;
			case 2:
				mappedError = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
				break;
		}
		// Every path past the null check reaches this single call, so the controller is notified
		// exactly once per callback whether or not a mapping was found.
		this.controller.handleAudioAutoConfigError(mappedError);
	}

	@Override
	public final void onAudioLevelChanged(double percentage) {
		// No clamping or validation happens here, so whatever double the caller supplies,
		// including a value outside 0 to 100, reaches the controller as given.
		this.controller.handleAudioLevelChanged(percentage);
	}

	@Override
	public final void onReady() {
		// This is a static call on BBDeviceController, so it does not use the controller held by
		// this adapter. The same holds for the other class-qualified calls below.
		BBDeviceController.handleReady();
	}

	@Override
	public final void onBatteryStatusChanged(BatteryStatus batteryStatus) {
		// Without this early return the ordinal() call below would throw NullPointerException, and
		// the controller would get no battery notification at all.
		if(batteryStatus == null){
			this.controller.handleBatteryStatusChanged(null);
			return;
		}
		BBDeviceController.BatteryStatus mappedStatus = null;
		// Only two battery levels have a counterpart. Any other level is forwarded as null, so the
		// controller must accept null as "no mapped status".
		switch (DeviceDataConverter.batteryStatusKeys()[batteryStatus.ordinal()]) {
			// Example: a key of 1 gives LOW and 2 gives CRITICALLY_LOW; a key of 0 or 3 leaves
			// mappedStatus null.
			case 1:
				mappedStatus = BBDeviceController.BatteryStatus.LOW;
				break;
			case 2:
				mappedStatus = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
				break;
		}
		this.controller.handleBatteryStatusChanged(mappedStatus);
	}

	@Override
	public final void onStatusChanged(boolean isHere) {
		// The presence flag is a plain boolean, so it passes through with no lookup table
		// involved.
		this.controller.handleStatusChanged(isHere);
	}

	@Override
	public final void onStartup() {
		// Startup and shutdown each go to their own handler with no arguments, so the controller
		// sees them as separate events rather than one flag.
		this.controller.handleStartup();
	}

	@Override
	public final void onShutdown() {
		this.controller.handleShutdown();
	}

	@Override
	public final void onError(Error error, String message) {
		// The message is still delivered when the error is null, so a handler that reads only the
		// message keeps working in this case.
		if(error == null){
			this.controller.handleError(null, message);
			return;
		}
		BBDeviceController.Error mappedError = null;
		// Key 4 has no case, so that error reaches the controller as null with its message still
		// attached. Keys 6 to 9 all collapse to INPUT_INVALID, so the controller cannot tell those
		// four device codes apart.
		switch (DeviceDataConverter.errorKeys()[error.ordinal()]) {
			// Example: an error whose table entry is 3 becomes TIMEOUT, and one whose entry is 5
			// becomes DEVICE_BUSY; an entry of 0 or above 19 matches nothing and null is
			// forwarded.
			case 1:
				mappedError = BBDeviceController.Error.UNKNOWN;
				break;
			case 2:
				mappedError = BBDeviceController.Error.CMD_NOT_AVAILABLE;
				break;
			case 3:
				mappedError = BBDeviceController.Error.TIMEOUT;
				break;
			case 5:
				mappedError = BBDeviceController.Error.DEVICE_BUSY;
				break;
			case 6:
				mappedError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 7:
				mappedError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 8:
				mappedError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 9:
				mappedError = BBDeviceController.Error.INPUT_INVALID;
				break;
			case 10:
				mappedError = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
				break;
			case 11:
				mappedError = BBDeviceController.Error.CRC_ERROR;
				break;
			case 12:
				mappedError = BBDeviceController.Error.COMM_ERROR;
				break;
			case 13:
				mappedError = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case 14:
				mappedError = BBDeviceController.Error.FAIL_TO_START_AUDIO;
				break;
			case 15:
				mappedError = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
				break;
			case 16:
				mappedError = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
				break;
			case 17:
				mappedError = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
				break;
			case 18:
				mappedError = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
				break;
			// Case 19 is last and has no break because nothing follows it. A case added after it
			// needs a break here, or execution falls into the new case and overwrites this
			// assignment.
			case 19:
				mappedError = BBDeviceController.Error.USB_NOT_SUPPORTED;
		}
		// Reached on every path that gets this far, including keys that mapped to nothing, so the
		// message is passed to the controller each time.
		this.controller.handleError(mappedError, message);
	}

	@Override
	public final void onInitialized() {
		// Forwarded with no arguments; this adapter records nothing about initialization.
		this.controller.handleInitialized();
	}

	@Override
	public final void onTimeout() {
		// Timeout goes to a static handler, while onCancelled below uses the held controller, so
		// these two signals travel by different routes.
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
	public final void onDisplayText(DisplayText displayText) {
		// A null message is forwarded as null text rather than dropped, so the controller still
		// sees one call per display event.
		if(displayText == null){
			this.controller.handleDisplayText(null);
			return;
		}
		BBDeviceController.DisplayText mappedText = null;
		// Only some display messages have a counterpart. Keys such as 1, 2, 5, 15 and 17 have no
		// case, so the controller still receives a call, but with null text.
		switch (DeviceDataConverter.displayTextKeys()[displayText.ordinal()]) {
			// Example: a key of 9 gives ENTER_PIN and 10 gives INCORRECT_PIN; a key of 6, between
			// the 4 and 7 cases, matches nothing and null is forwarded.
			case 3:
				mappedText = BBDeviceController.DisplayText.APPROVED;
				break;
			case 4:
				mappedText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
				break;
			case 7:
				mappedText = BBDeviceController.DisplayText.DECLINED;
				break;
			case 8:
				mappedText = BBDeviceController.DisplayText.ENTER_AMOUNT;
				break;
			case 9:
				mappedText = BBDeviceController.DisplayText.ENTER_PIN;
				break;
			case 10:
				mappedText = BBDeviceController.DisplayText.INCORRECT_PIN;
				break;
			case 11:
				mappedText = BBDeviceController.DisplayText.INSERT_CARD;
				break;
			case 12:
				mappedText = BBDeviceController.DisplayText.NOT_ACCEPTED;
				break;
			case 13:
				mappedText = BBDeviceController.DisplayText.PIN_OK;
				break;
			case 14:
				mappedText = BBDeviceController.DisplayText.PLEASE_WAIT;
				break;
			case 16:
				mappedText = BBDeviceController.DisplayText.REMOVE_CARD;
				break;
			case 18:
				mappedText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
				break;
			case 19:
				mappedText = BBDeviceController.DisplayText.TRY_AGAIN;
				break;
			case 20:
				mappedText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case 21:
				mappedText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
				break;
			case 24:
				mappedText = BBDeviceController.DisplayText.PROCESSING;
				break;
			case 28:
				mappedText = BBDeviceController.DisplayText.LAST_PIN_TRY;
				break;
			case 29:
				mappedText = BBDeviceController.DisplayText.PRESENT_CARD;
				break;
			case 30:
				mappedText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
				break;
			case 31:
				mappedText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case 32:
				mappedText = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
				break;
			case 33:
				mappedText = BBDeviceController.DisplayText.AUTHORISING;
				break;
			case 34:
				mappedText = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case 35:
				mappedText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case 36:
				mappedText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case 42:
				mappedText = BBDeviceController.DisplayText.NOT_ICC_CARD;
				break;
			case 43:
				mappedText = BBDeviceController.DisplayText.CARD_INSERTED;
				break;
			case 44:
				mappedText = BBDeviceController.DisplayText.CARD_REMOVED;
				break;
			// Case 45 is last and ends without break; any case added after it must add one here to
			// keep this assignment from being overwritten.
			case 45:
				mappedText = BBDeviceController.DisplayText.NO_EMV_APPS;
		}
		// Mapped and unmapped keys take this same single path into the controller.
		this.controller.handleDisplayText(mappedText);
	}

	@Override
	public final void onDeviceAttributesCardInserted() {
		this.controller.handleDeviceAttributesCardInserted();
	}

	@Override
	public final void onDataReceived(String tlv) {
		// No parsing happens here; the TLV string reaches the controller exactly as received.
		this.controller.handleDataReceived(tlv);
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
	public final void onDataList(ArrayList list) {
		// The same list object is passed on without copying, so changes the controller makes to it
		// are visible to whoever supplied it.
		this.controller.handleDataList(list);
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
	public final void onDeviceNameChanged(String deviceName) {
		// The name goes to a static handler and is not kept in this adapter, so no later callback
		// here can read it back.
		BBDeviceController.handleDeviceNameChanged(deviceName);
	}

	@Override
	public final void onApduResponse(boolean isSuccess, String apdu, int apduLength) {
		// The response goes under "apdu" and its length under "apduLength", with the length boxed
		// as an Integer.
		Hashtable data = new Hashtable();
		// Hashtable rejects null values, so a null apdu throws NullPointerException at this put
		// and the controller is never called.
		data.put("apdu", apdu);
		// Hashtable stores objects, so the int length is boxed; a reader must cast the value back
		// to Integer.
		data.put("apduLength", Integer.valueOf(apduLength));
		this.controller.handleApduResult(isSuccess, data);
	}

	@Override
	public final void onCommandResult(boolean isSuccess, String apdu) {
		// This uses the same handler as onApduResponse, but the map has no "apduLength" entry.
		// Readers of that key get null for command results.
		Hashtable data = new Hashtable();
		// As in onApduResponse, a null apdu throws NullPointerException here because Hashtable
		// forbids null values.
		data.put("apdu", apdu);
		this.controller.handleApduResult(isSuccess, data);
	}

	@Override
	public final void onKsnReceived(String ksn) {
		this.controller.handleKsnReceived(ksn);
	}

	@Override
	public final void onCardConfig(CardConfig config) {
		// The conversion runs on every call, and whatever toCapk returns for this config is what
		// the handler receives.
		this.controller.handleCardConfig(DeviceDataConverter.toCapk(config));
	}

	@Override
	public final void onTlvItems(List configs) {
		// Items are converted in list order, so each output position matches its input position.
		// An empty list forwards an empty list, and a null list throws NullPointerException at
		// size().
		List capks = new ArrayList();
		// Each element is cast to CardConfig, so an element of another type throws
		// ClassCastException partway through, and the handler is never called with the items
		// already converted.
		for (int i = 0; i < configs.size(); i++)
			capks.add(DeviceDataConverter.toCapk((CardConfig) configs.get(i)));
		this.controller.handleTlvItems(capks);
	}

	@Override
	public final void onSerialNumber(String serialNumber) {
		this.controller.handleSerialNumber(serialNumber);
	}

	@Override
	public final void onReadyState(boolean isReady) {
		// The readiness flag passes through unchanged, unlike onReady, which carries no flag and
		// goes to a static handler.
		this.controller.handleReadyState(isReady);
	}

	@Override
	public final void onCheckCardResult(CardCheckStatus status, Hashtable data) {
		// A null status skips the table lookup but still forwards the data table, so card data is
		// not lost when the status is missing.
		if(status == null){
			this.controller.handleCheckCardResult(null, data);
			return;
		}
		BBDeviceController.CheckCardResult mappedResult = null;
		// Keys 5 and 8 both become MSR. Keys 7 and 9 have no case and arrive as null alongside the
		// data table.
		switch (DeviceDataConverter.checkCardResultKeys()[status.ordinal()]) {
			// Example: a key of 2 gives INSERTED_CARD; a key of 0 or above 12 matches nothing and
			// null is forwarded with the data.
			case 1:
				mappedResult = BBDeviceController.CheckCardResult.NO_CARD;
				break;
			case 2:
				mappedResult = BBDeviceController.CheckCardResult.INSERTED_CARD;
				break;
			case 3:
				mappedResult = BBDeviceController.CheckCardResult.NOT_ICC;
				break;
			case 4:
				mappedResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
				break;
			case 5:
				mappedResult = BBDeviceController.CheckCardResult.MSR;
				break;
			case 6:
				mappedResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
				break;
			case 8:
				mappedResult = BBDeviceController.CheckCardResult.MSR;
				break;
			case 10:
				mappedResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
				break;
			case 11:
				mappedResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
				break;
			// Case 12 is last and has no break; a case added below it needs one added here.
			case 12:
				mappedResult = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
		}
		this.controller.handleCheckCardResult(mappedResult, data);
	}

	@Override
	public final void onEmvResult(Hashtable reports) {
		// The report table is forwarded as the same object with no conversion, unlike the PIN and
		// key-info tables further down.
		this.controller.handleEmvResult(reports);
	}

	@Override
	public final void onRawCommand(boolean isSuccess, String response) {
		// Raw command results go to a static handler, while onSecureCommand and onSecureResponse
		// below use the held controller.
		BBDeviceController.handleRawCommand(isSuccess, response);
	}

	@Override
	public final void onSecureCommand(boolean isSuccess, String data) {
		this.controller.handleSecureCommand(isSuccess, data);
	}

	@Override
	public final void onSecureResponse(boolean isSuccess, String data) {
		this.controller.handleSecureResponse(isSuccess, data);
	}

	@Override
	public final void onKeyList(String[] keys) {
		BBDeviceController.handleKeyList(keys);
	}

	@Override
	public final void onDeviceInfo(String tlv) {
		this.controller.handleDeviceInfo(tlv);
	}

	@Override
	public final void onEncryptedData(Hashtable data) {
		this.controller.handleEncryptedData(data);
	}

	@Override
	public final void onOptionList(String[] options) {
		// Static like onKeyList; the options array is passed on as the same array object.
		BBDeviceController.handleOptionList(options);
	}

	@Override
	public final void onCardData(boolean isSuccess, Hashtable cardData) {
		this.controller.handleCardData(isSuccess, cardData);
	}

	@Override
	public final void onPinEncryptResult(boolean isSuccess, Hashtable data) {
		// This goes to onReturnEncryptPinResult rather than a handle method. The success flag and
		// table are passed as received.
		this.controller.onReturnEncryptPinResult(isSuccess, data);
	}

	@Override
	public final void onTransactionInfo(Hashtable info) {
		// Transaction info uses a static handler, but onTransactionRecord right after it uses the
		// held controller.
		BBDeviceController.handleTransactionInfo(info);
	}

	@Override
	public final void onTransactionRecord(boolean isSuccess, Hashtable record) {
		this.controller.handleTransactionRecord(isSuccess, record);
	}

	@Override
	public final void onNfcDetectCard(NfcDetectCardResult result, Hashtable data) {
		// A null result still forwards the data table, matching the other enum callbacks.
		if(result == null){
			this.controller.handleNfcDetectCard(null, data);
			return;
		}
		BBDeviceController.NfcDetectCardResult mappedResult = null;
		// Seven card states map one to one. Any other key yields a null result, with the data
		// table still forwarded.
		switch (DeviceDataConverter.nfcDetectCardResultKeys()[result.ordinal()]) {
			// Example: a key of 5 gives TIMEOUT and 6 gives CARD_NOT_SUPPORTED; 0, or 8 and above,
			// gives null.
			case 1:
				mappedResult = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case 2:
				mappedResult = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case 3:
				mappedResult = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case 4:
				mappedResult = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case 5:
				mappedResult = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case 6:
				mappedResult = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			// Last case, so no break is needed; adding a case after it means adding one here.
			case 7:
				mappedResult = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
		}
		this.controller.handleNfcDetectCard(mappedResult, data);
	}

	@Override
	public final void onLedState(boolean isOn) {
		this.controller.handleLedState(isOn);
	}

	@Override
	public final void onSignatureData(boolean isSuccess, String ksn, String atr, int atrLength) {
		// The four arguments are passed in the order received, with atrLength not checked against
		// the actual length of atr.
		this.controller.handleSignatureData(isSuccess, ksn, atr, atrLength);
	}

	@Override
	public final void onEmvTransaction(TerminalSettingStatus status, String value) {
		// The status is passed to DeviceDataConverter.toTerminalSettingStatus without a null check here.
		this.controller.handleEmvTransaction(DeviceDataConverter.toTerminalSettingStatus(status), value);
	}

	@Override
	public final void onFirmwareInfo(String firmwareVersion) {
		this.controller.handleFirmwareInfo(firmwareVersion);
	}

	@Override
	public final void onTransactionResult(TransactionResult result, Hashtable data) {
		// The null check keeps ordinal() from throwing and still delivers the data table.
		if(result == null){
			this.controller.handleTransactionResult(null, data);
			return;
		}
		BBDeviceController.TransactionResult mappedResult = null;
		// Keys 3 and 8 both become DECLINED, so the controller cannot tell which device code
		// caused a decline. Keys above 17 arrive as null.
		switch (DeviceDataConverter.transactionResultKeys()[result.ordinal()]) {
			// Example: an entry of 16 yields CANCELED, 17 yields TIMEOUT and 4 yields
			// CANCELED_OR_TIMEOUT, so the controller may see cancellation and timeout either
			// combined or apart, depending on which key the incoming value maps to.
			case 1:
				mappedResult = BBDeviceController.TransactionResult.APPROVED;
				break;
			case 2:
				mappedResult = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case 3:
				mappedResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case 4:
				mappedResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case 5:
				mappedResult = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case 6:
				mappedResult = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case 7:
				mappedResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
				break;
			case 8:
				mappedResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case 9:
				mappedResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case 10:
				mappedResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case 11:
				mappedResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case 12:
				mappedResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			case 13:
				mappedResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case 14:
				mappedResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case 15:
				mappedResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case 16:
				mappedResult = BBDeviceController.TransactionResult.CANCELED;
				break;
			// Case 17 ends without break because it is last; a later case needs one added here.
			case 17:
				mappedResult = BBDeviceController.TransactionResult.TIMEOUT;
		}
		this.controller.handleTransactionResult(mappedResult, data);
	}

	@Override
	public final void onBeepState(boolean isSuccess) {
		this.controller.handleBeepState(isSuccess);
	}

	@Override
	public final void onTransactionStatus(TerminalSettingStatus status) {
		// Uses the same conversion as onEmvTransaction, so both callbacks deliver the status in
		// the converted form.
		this.controller.handleTransactionStatus(DeviceDataConverter.toTerminalSettingStatus(status));
	}

	@Override
	public final void onDeviceAttributes(Hashtable attributes) {
		// Attributes, device messages and log events here all go to static handlers, so they reach
		// BBDeviceController without the held controller.
		BBDeviceController.handleDeviceAttributes(attributes);
	}

	@Override
	public final void onDeviceMessage(String message) {
		BBDeviceController.handleDeviceMessage(message);
	}

	@Override
	public final void onLog() {
		BBDeviceController.handleLog();
	}

	@Override
	public final void onConnectionLost() {
		// Connection loss and disconnection go to separate handlers, so the two events stay
		// distinct for the controller.
		this.controller.handleConnectionLost();
	}

	@Override
	public final void onDisconnected() {
		this.controller.handleDisconnected();
	}

	@Override
	public final void onCheckCardMode(CheckCardMode checkCardMode) {
		if(checkCardMode == null){
			this.controller.handleCheckCardMode(null);
			return;
		}
		BBDeviceController.CheckCardMode mappedMode = null;
		// Keys 1 to 8 map one to one. Any other entry mode reaches the controller as null.
		switch (DeviceDataConverter.checkCardModeKeys()[checkCardMode.ordinal()]) {
			// Example: a key of 4 gives SWIPE_OR_INSERT; a key of 9 matches nothing and null is
			// forwarded.
			case 1:
				mappedMode = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case 2:
				mappedMode = BBDeviceController.CheckCardMode.INSERT;
				break;
			case 3:
				mappedMode = BBDeviceController.CheckCardMode.TAP;
				break;
			case 4:
				mappedMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case 5:
				mappedMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
				break;
			case 6:
				mappedMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
				break;
			case 7:
				mappedMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			// Case 8 is last and has no break; a case added after it needs one here.
			case 8:
				mappedMode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
		}
		this.controller.handleCheckCardMode(mappedMode);
	}

	@Override
	public final void onSettingsChanged(boolean isSuccess, Hashtable settings) {
		// The success flag and settings table pass through as received, without the
		// convertSettings step used for PIN data.
		this.controller.handleSettingsChanged(isSuccess, settings);
	}

	@Override
	public final void onPowerState(boolean isSuccess) {
		this.controller.handlePowerState(isSuccess);
	}

	@Override
	public final void onCommandData(boolean isSuccess, Hashtable data) {
		this.controller.handleCommandData(isSuccess, data);
	}

	@Override
	public final void onSessionError(SessionError error, String message) {
		// A null error still forwards the message, so session failures are reported even without a
		// status.
		if(error ==null){
			this.controller.handleSessionError(null,message);
			return;
		}
		BBDeviceController.SessionError mappedError = null;
		// Four session errors have a counterpart. Other keys arrive as null, and the message
		// string is still passed along.
		switch (DeviceDataConverter.sessionErrorKeys()[error.ordinal()]) {
			// Example: a key of 3 gives INVALID_VENDOR_TOKEN; a key of 5 gives null.
			case 1:
				mappedError = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case 2:
				mappedError = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case 3:
				mappedError = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			// Case 4 is last and has no break; a later case needs one added here.
			case 4:
				mappedError = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
		}
		this.controller.handleSessionError(mappedError, message);
	}

	@Override
	public final void onSessionEnded() {
		this.controller.handleSessionEnded();
	}

	@Override
	public final void onPinData(Hashtable data) {
		// The raw table is converted before forwarding, so the controller receives the converted
		// form rather than the device-side table.
		this.controller.handlePinData(DeviceDataConverter.convertSettings(data));
	}

	@Override
	public final void onKeyInfoData(Hashtable data) {
		// The key info table is converted by DeviceDataConverter before forwarding, in the same way as
		// the PIN data.
		this.controller.handleKeyInfoData(DeviceDataConverter.convertSettings(data));
	}

	@Override
	public final void onKeyUpdate() {
		// Key update, PIN entry completion and PIN cancel each carry no payload and go to handlers
		// of their own.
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
	public final void onVasResult(VASResult result, Hashtable data) {
		if(result == null){
			// A null status is forwarded to onReturnVasResult with the data table still attached.
			this.controller.onReturnVasResult(null, data);
			return;
		}
		BBDeviceController.VASResult mappedResult = null;
		// Seven VAS states map one to one. Any other key yields a null result.
		switch (DeviceDataConverter.vasResultKeys()[result.ordinal()]) {
			// Example: a key of 4 gives USER_INTERVENTION_REQUIRED; a key of 0 or 8 gives null.
			// Results go to onReturnVasResult rather than a handle method.
			case 1:
				mappedResult = BBDeviceController.VASResult.SUCCESS;
				break;
			case 2:
				mappedResult = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case 3:
				mappedResult = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case 4:
				mappedResult = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case 5:
				mappedResult = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case 6:
				mappedResult = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			// Case 7 is last and has no break; a case added below it needs one here.
			case 7:
				mappedResult = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
		}
		// Both the null path and the mapped path end at onReturnVasResult, so the controller gets
		// one call per VAS result.
		this.controller.onReturnVasResult(mappedResult,data);
	}

	@Override
	public final void onPresentCard() {
		this.controller.handlePresentCard();
	}

	// The calls below reach BBDeviceController sinks named after the event.
	@Override
	public final void onResult(boolean result) {
		this.controller.handleResult(result);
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
		// Both values go through in the order received: the default-settings flag first, then the
		// settings string.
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
		// The Alt callback has its own handler, so its TLV never reaches
		// handleReturnEmvCardDataResult below.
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
		// The log array is passed as the same array object with no copy, as is the transaction log
		// array below.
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
		// The result table is forwarded without the convertSettings step applied to the PIN and
		// key-info tables.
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
		// EmvResult is forwarded untranslated, unlike the enums above that go through a key table,
		// so the controller receives the OtaSupport type itself.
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
		// The batch table is forwarded whole; the single-APDU variant below passes a plain string
		// instead.
		this.controller.handleReturnViposBatchExchangeApduResult(table);
	}

	@Override
	public final void onReturnViposExchangeApduResult(String apdu) {
		this.controller.handleReturnViposExchangeApduResult(apdu);
	}
}
