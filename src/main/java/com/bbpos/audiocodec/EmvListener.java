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
	void onPromptEvent(boolean paramBoolean, String paramString);
	void onAudioAutoConfigError(AudioAutoConfigError paramAudioAutoConfigStatus);
	void onAudioLevelChanged(double paramDouble);
	void onReady();
	void onBatteryStatusChanged(BatteryStatus paramBatteryLevel);
	void onStatusChanged(boolean paramBoolean);
	void onStartup();
	void onShutdown();
	void onError(Error paramErrorCode, String paramString);
	void onInitialized();
	void onTimeout();
	void onCancelled();
	@Deprecated
	void onWaiting();
	void onCompleted();
	void onDisplayText(DisplayText paramDisplayMessage);
	void onDeviceAttributesCardInserted();
	void onDataReceived(String paramString);
	@Deprecated
	void onLegacyEvent();
	@Deprecated
	void onNoop();
	void onDataList(ArrayList paramArrayList);
	void onCardInserted();
	void onCardRemoved();
	void onDeviceNameChanged(String paramString);
	void onApduResponse(boolean paramBoolean, String paramString, int paramInt);
	void onCommandResult(boolean paramBoolean, String paramString);
	void onKsnReceived(String paramString);
	void onCardConfig(CardConfig paramCardConfig);
	void onTlvItems(List paramList);
	void onSerialNumber(String paramString);
	void onReadyState(boolean paramBoolean);
	void onCheckCardResult(CardCheckStatus paramCheckCardStatus, Hashtable paramHashtable);
	void onEmvResult(Hashtable paramHashtable);
	void onRawCommand(boolean paramBoolean, String paramString);
	void onSecureCommand(boolean paramBoolean, String paramString);
	void onSecureResponse(boolean paramBoolean, String paramString);
	void onKeyList(String[] paramArrayOfString);
	void onDeviceInfo(String paramString);
	void onEncryptedData(Hashtable paramHashtable);
	void onOptionList(String[] paramArrayOfString);
	void onCardData(boolean paramBoolean, Hashtable paramHashtable);
	void onPinEncryptResult(boolean paramBoolean, Hashtable paramHashtable);
	void onTransactionInfo(Hashtable paramHashtable);
	void onTransactionRecord(boolean paramBoolean, Hashtable paramHashtable);
	void onNfcDetectCard(NfcDetectCardResult paramCardStatus, Hashtable paramHashtable);
	void onLedState(boolean paramBoolean);
	void onSignatureData(boolean paramBoolean, String paramString1, String paramString2, int paramInt);
	void onEmvTransaction(TerminalSettingStatus paramTlvStatus, String paramString);
	void onFirmwareInfo(String paramString);
	void onTransactionResult(TransactionResult paramTransactionResultCode, Hashtable paramHashtable);
	void onBeepState(boolean paramBoolean);
	void onTransactionStatus(TerminalSettingStatus paramTlvStatus);
	void onDeviceAttributes(Hashtable paramHashtable);
	void onDeviceMessage(String paramString);
	void onLog();
	void onConnectionLost();
	void onDisconnected();
	void onCheckCardMode(CheckCardMode paramCardEntryMode);
	void onSettingsChanged(boolean paramBoolean, Hashtable paramHashtable);
	void onPowerState(boolean paramBoolean);
	void onCommandData(boolean paramBoolean, Hashtable paramHashtable);
	void onSessionError(SessionError paramSessionError, String paramString);
	void onSessionEnded();
	void onPinData(Hashtable paramHashtable);
	void onKeyInfoData(Hashtable paramHashtable);
	void onKeyUpdate();
	void onPinEntryComplete();
	void onPinCancel();
	void onVasResult(VASResult paramVasStatus, Hashtable paramHashtable);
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
	void onDevicePlugged();
	void onDeviceReset();
	void onReturnEmvCardBalance(boolean isSuccess, String tlv);
	void onReturnEmvCardDataResultAlt(boolean isSuccess, String tlv);
	void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
	void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);
	void onReturnEmvLoadLog(String[] list);
	void onReturnEmvReport(String tlv);
	void onReturnEmvTransactionLog(String[] list);
	void onReturnEncryptDataResult(boolean isSuccess, Hashtable data);
	void onEnterStandbyMode();
	void onRequestFinalConfirm();
	void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable table);
	void onReturnIntegrityCheckResult(boolean isSuccess);
	void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data);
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
