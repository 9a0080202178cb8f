/*
 * Declares the events of the audio-jack controller. Each small callback Runnable captures one
 * event's arguments when it is built and, when run, calls exactly one method here on the static
 * EmvSwipeController.listener, read at that moment, so replacing the listener redirects events
 * already queued. Several callbacks land on a method whose name differs from the callback's; those
 * cases are noted at the methods below. An implementation must supply every method, the deprecated
 * ones included.
 */
package com.bbpos.audiocodec;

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
 * Listener of the audio-jack controller (EmvSwipeController and its subclasses). Every call comes
 * from a Runnable posted to EmvSwipeController.handler. ControllerCallbackAdapter implements it for
 * BBDeviceController; PartnerEmvSwipeControllerListener extends it.
 */
public interface EmvListener {
	void onPromptEvent(boolean isConfirmed, String message);
	void onAudioAutoConfigError(AudioAutoConfigError error);
	void onAudioLevelChanged(double percentage);
	void onReady();
	void onBatteryStatusChanged(BatteryStatus batteryStatus);
	void onStatusChanged(boolean isHere);
	void onStartup();
	void onShutdown();
	/**
	 * ErrorCallback passes the Error and message it captured at construction straight through,
	 * unchanged.
	 */
	void onError(Error error, String message);
	void onInitialized();
	void onTimeout();
	void onCancelled();
	@Deprecated
	void onWaiting();
	void onCompleted();
	/**
	 * DisplayTextCallback forwards its DeviceBridge.DisplayText here unchanged.
	 */
	void onDisplayText(DisplayText displayText);
	void onDeviceAttributesCardInserted();
	void onDataReceived(String tlv);
	@Deprecated
	void onLegacyEvent();
	@Deprecated
	void onNoop();
	void onDataList(ArrayList list);
	void onCardInserted();
	void onCardRemoved();
	void onDeviceNameChanged(String deviceName);
	void onApduResponse(boolean isSuccess, String apdu, int apduLength);
	void onCommandResult(boolean isSuccess, String apdu);
	void onKsnReceived(String ksn);
	void onCardConfig(CardConfig config);
	void onTlvItems(List configs);
	void onSerialNumber(String serialNumber);
	/**
	 * DeviceHereCallback reports presence through this method, passing its isHere flag as isReady;
	 * it never calls onStatusChanged.
	 */
	void onReadyState(boolean isReady);
	void onCheckCardResult(CardCheckStatus status, Hashtable data);
	/**
	 * EmvReportListCallback delivers its Hashtable here, not through onReturnEmvReport, which
	 * takes the single-string report from EmvReportCallback.
	 */
	void onEmvResult(Hashtable reports);
	void onRawCommand(boolean isSuccess, String response);
	void onSecureCommand(boolean isSuccess, String data);
	void onSecureResponse(boolean isSuccess, String data);
	void onKeyList(String[] keys);
	void onDeviceInfo(String tlv);
	void onEncryptedData(Hashtable data);
	void onOptionList(String[] options);
	void onCardData(boolean isSuccess, Hashtable cardData);
	/**
	 * EncryptPinResultCallback delivers here, pairing its success flag with the Hashtable it
	 * captured.
	 */
	void onPinEncryptResult(boolean isSuccess, Hashtable data);
	void onTransactionInfo(Hashtable info);
	void onTransactionRecord(boolean isSuccess, Hashtable record);
	void onNfcDetectCard(NfcDetectCardResult result, Hashtable data);
	void onLedState(boolean isOn);
	void onSignatureData(boolean isSuccess, String ksn, String atr, int atrLength);
	void onEmvTransaction(TerminalSettingStatus status, String value);
	void onFirmwareInfo(String firmwareVersion);
	void onTransactionResult(TransactionResult result, Hashtable data);
	void onBeepState(boolean isSuccess);
	void onTransactionStatus(TerminalSettingStatus status);
	/**
	 * DeviceInfoCallback delivers its Hashtable here; onDeviceInfo, which takes a TLV string, is a
	 * separate event.
	 */
	void onDeviceAttributes(Hashtable attributes);
	void onDeviceMessage(String message);
	void onLog();
	void onConnectionLost();
	/**
	 * DeviceUnpluggedCallback calls this, not onConnectionLost.
	 */
	void onDisconnected();
	void onCheckCardMode(CheckCardMode checkCardMode);
	void onSettingsChanged(boolean isSuccess, Hashtable settings);
	void onPowerState(boolean isSuccess);
	void onCommandData(boolean isSuccess, Hashtable data);
	void onSessionError(SessionError error, String message);
	void onSessionEnded();
	void onPinData(Hashtable data);
	void onKeyInfoData(Hashtable data);
	void onKeyUpdate();
	void onPinEntryComplete();
	void onPinCancel();
	void onVasResult(VASResult result, Hashtable data);
	void onPresentCard();

	// Posted by the Notify*Task runnables.
	void onResult(boolean result);
	void onFinish();
	void onReset();
	void onSync();

	// Events of EmvSwipeController that none of the calls above carries.
	void onRequestAdviceProcess(String tlv);
	void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);
	void onReturnBatchData(String tlv);
	void onBatchDataDetected();
	void onReturnCancelCheckCardResult(boolean isSuccess);
	void onReturnCAPKLocation(String location);
	void onRequestCheckServerConnectivity();
	void onRequestClearDisplay();
	/**
	 * DevicePluggedCallback and DeviceResetCallback call this and onDeviceReset, with no
	 * arguments.
	 */
	void onDevicePlugged();
	void onDeviceReset();
	/**
	 * This method and the three after it are each reached from the callback of the matching name,
	 * which passes the success flag and string exactly as captured.
	 */
	void onReturnEmvCardBalance(boolean isSuccess, String tlv);
	void onReturnEmvCardDataResultAlt(boolean isSuccess, String tlv);
	void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
	void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);
	/**
	 * EmvLoadLogCallback and EmvTransactionLogCallback hand their String arrays over as they are,
	 * one to this method and one to onReturnEmvTransactionLog.
	 */
	void onReturnEmvLoadLog(String[] list);
	void onReturnEmvReport(String tlv);
	void onReturnEmvTransactionLog(String[] list);
	/**
	 * EncryptDataResultCallback calls this; PIN encryption results go to onPinEncryptResult
	 * instead.
	 */
	void onReturnEncryptDataResult(boolean isSuccess, Hashtable data);
	/**
	 * EnterStandbyModeCallback and FinalConfirmCallback call this and onRequestFinalConfirm, with
	 * no arguments.
	 */
	void onEnterStandbyMode();
	void onRequestFinalConfirm();
	/**
	 * InjectMasterKeyResultCallback, IntegrityCheckResultCallback and KeyExchangeResultCallback
	 * reach this method and the two after it, each with its captured success flag and, where it
	 * has one, its Hashtable.
	 */
	void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable table);
	void onReturnIntegrityCheckResult(boolean isSuccess);
	void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data);
	/**
	 * KsnCallback delivers its Hashtable here; onKsnReceived takes a plain string instead.
	 */
	void onReturnKsn(Hashtable table);
	void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable data);
	void onNoDeviceDetected();
	void onOnlineProcessDataDetected();
	void onRequestPinEntry();
	void onPowerButtonPressed();
	void onRequestReferProcess(String pan);
	void onReturnReversalData(String tlv);
	void onReversalDataDetected();
	void onRequestSetAmount();
	void onRequestStartEmv();
	void onReturnStartEmvResult(EmvResult result, String ksn);
	void onRequestTerminalTime();
	void onReturnTransactionLog(String tlv);
	void onReturnUpdateCAPKResult(boolean isSuccess);
	void onUsbConnected();
	void onUsbDisconnected();
	void onRequestVerifyID(String tlv);
	void onReturnViposBatchExchangeApduResult(Hashtable table);
	void onReturnViposExchangeApduResult(String apdu);
}
