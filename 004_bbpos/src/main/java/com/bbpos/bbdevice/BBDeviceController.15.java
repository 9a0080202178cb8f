package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Device controller class. Connects to and communicates with card reader devices; results are
 * delivered through {@link BBDeviceControllerListener} and {@link BBDeviceControllerSPoCListener}.
 */
public class BBDeviceController {

    private static AudioDetectionReceiver bluetoothReceiver;

    static final Hashtable<String, Integer> stringCodeTable = new Hashtable<>();

    /**
     * Card entry mode, reported by {@link BBDeviceControllerListener#onWaitingForCard(CheckCardMode)}.
     */
    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY,
        QR_CODE
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnCheckCardResult(CheckCardResult, Hashtable)}.
     */
    public enum CheckCardResult {
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        MAG_HEAD_FAIL,
        USE_ICC_CARD,
        TAP_CARD_DETECTED,
        MANUAL_PAN_ENTRY
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnTransactionResult(TransactionResult)}.
     */
    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCELED_OR_TIMEOUT,
        CAPK_FAIL,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        APPLICATION_BLOCKED,
        ICC_CARD_REMOVED,
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA,
        MISSING_MANDATORY_DATA,
        NO_EMV_APPS,
        CARD_SCHEME_NOT_MATCHED,
        CANCELED,
        TIMEOUT
    }

    /**
     * Represents the battery status when the battery is low.
     */
    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnPinEntryResult(PinEntryResult, Hashtable)}.
     */
    public enum PinEntryResult {
        ENTERED,
        BYPASS,
        CANCEL,
        TIMEOUT,
        WRONG_PIN_LENGTH,
        INCORRECT_PIN
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnPhoneNumber(PhoneEntryResult, String)}.
     */
    public enum PhoneEntryResult {
        ENTERED,
        TIMEOUT,
        CANCEL,
        WRONG_LENGTH,
        BYPASS
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnPrintResult(PrintResult)}.
     */
    public enum PrintResult {
        SUCCESS,
        NO_PAPER_OR_COVER_OPENED,
        WRONG_PRINTER_COMMAND,
        OVERHEAT,
        PRINTER_ERROR
    }

    /**
     * Status of updating a terminal, AID, GPRS or WiFi setting.
     */
    public enum TerminalSettingStatus {
        SUCCESS,
        TAG_NOT_FOUND,
        LENGTH_INCORRECT,
        TLV_INCORRECT,
        BOOTLOADER_NOT_SUPPORT,
        TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED,
        TAG_NOT_WRITTEN_CORRECTLY,
        INVALID_VALUE
    }

    /**
     * NONE is the value the SPoC entry points treat as having no link. They answer it with
     * COMM_LINK_UNINITIALIZED and an empty message.
     */
    enum ConnectionType {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * Represents an error for
     * {@link BBDeviceControllerListener#onAudioAutoConfigError(AudioAutoConfigError)}.
     */
    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    /**
     * Source of the PIN entry, passed to {@link BBDeviceControllerListener#onRequestPinEntry(PinEntrySource)}.
     */
    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    /**
     * Error passed to {@link BBDeviceControllerListener#onSessionError(SessionError, String)}.
     */
    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnNfcDetectCardResult(NfcDetectCardResult, Hashtable)}.
     */
    public enum NfcDetectCardResult {
        WAITING_FOR_CARD,
        CARD_DETECTED,
        WAITING_CARD_REMOVAL,
        CARD_REMOVED,
        TIMEOUT,
        CARD_NOT_SUPPORTED,
        MULTIPLE_CARD_DETECTED
    }

    /**
     * Represents the status of Contactless in NFC transaction
     */
    public enum ContactlessStatus {
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_SUCCESS,
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED
    }

    /**
     * Represents the tone of alert for LED in NFC transaction
     */
    public enum ContactlessStatusTone {
        SUCCESS,
        ALERT
    }

    /**
     * Result passed to {@link BBDeviceControllerListener#onReturnAccountSelectionResult(AccountSelectionResult, int)}.
     */
    public enum AccountSelectionResult {
        SUCCESS,
        CANCEL,
        TIMEOUT,
        INVALID_SELECTION
    }

    /**
     * Reported through BBDeviceControllerSPoCListener#onSPoCError on the main thread. SETUP_ERROR
     * is used when no SPoC controller is present.
     */
    public enum SPoCError {
        UNKNOWN,
        NO_NETWORK_CONNECTION,
        DEVICE_ROOTED,
        LOCATION_SERVICE_IS_DISABLED,
        DEBUG_MODE_IS_ENABLED,
        REQUIRED_SDK_UPDATE,
        REQUIRED_FIRMWARE_UPDATE,
        SETUP_ERROR,
        SERVER_COMM_ERROR,
        SECURE_CHANNEL_ERROR,
        ATTESTATION_FAILED,
        PINPAD_LOST_FOCUS,
        NOT_SCRP_DEVICE
    }

    /**
     * Function key passed to {@link BBDeviceControllerListener#onReturnFunctionKey(FunctionKey)}.
     */
    public enum FunctionKey {
        F1,
        F2,
        F3
    }

    /**
     * Each callback is posted to the main-thread handler and is called only if a listener is
     * registered at that moment.
     */
    public interface BBDeviceControllerSPoCListener {

        void onSPoCError(SPoCError spocError, String errorMessage);

        void onSPoCSecureProvisioningCompleted();

        void onSPoCRequestSecureProvisioning();
    }

    public interface BBDeviceControllerListener {

        void onWaitingForCard(CheckCardMode checkCardMode);

        void onWaitingReprintOrPrintNext();

        void onBTReturnScanResults(List<BluetoothDevice> foundDevices);

        void onBTScanTimeout();

        void onBTScanStopped();

        void onBTConnected(BluetoothDevice foundDevice);

        void onBTDisconnected();

        void onBTRequestPairing();

        void onUsbConnected();

        void onUsbDisconnected();

        void onSerialConnected();

        void onSerialDisconnected();

        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> encData);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        void onReturnTransactionResult(TransactionResult result);

        void onReturnBatchData(String tlv);

        void onReturnReversalData(String tlv);

        void onReturnAmountConfirmResult(boolean isConfirmed);

        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> resultData);

        void onReturnPrintResult(PrintResult printResult);

        void onReturnAccountSelectionResult(AccountSelectionResult result, int selectedAccount);

        void onReturnAmount(Hashtable<String, String> amount);

        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> result);

        void onReturnUpdateGprsSettingsResult(boolean result, Hashtable<String, TerminalSettingStatus> extraResult);

        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus result);

        void onReturnUpdateWiFiSettingsResult(boolean result, Hashtable<String, TerminalSettingStatus> resultST);

        void onReturnReadAIDResult(Hashtable<String, Object> readAidResult);

        void onReturnReadGprsSettingsResult(boolean result, Hashtable<String, Object> readGprsResult);

        void onReturnReadTerminalSettingResult(Hashtable<String, Object> readTerminalSettingResult);

        void onReturnReadWiFiSettingsResult(boolean result, Hashtable<String, Object> resultBXC);

        void onReturnEnableAccountSelectionResult(boolean result);

        void onReturnEnableInputAmountResult(boolean result);

        void onReturnCAPKList(List<CAPK> capkList);

        void onReturnCAPKDetail(CAPK capk);

        void onReturnCAPKLocation(String capkLocation);

        void onReturnUpdateCAPKResult(boolean isSuccess);

        void onReturnRemoveCAPKResult(boolean isSuccess);

        void onReturnEmvReportList(Hashtable<String, String> emvReportList);

        void onReturnEmvReport(String emvReport);

        void onReturnDisableAccountSelectionResult(boolean result);

        void onReturnDisableInputAmountResult(boolean result);

        void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber);

        void onReturnEmvCardDataResult(boolean isSuccess, String data);

        void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> resultData);

        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> resultData);

        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> resultKSN);

        void onReturnPowerOnIccResult(boolean isSuccess, String atr, String info, int stdSlot);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> requestData);

        void onRequestSelectApplication(ArrayList<String> applicationList);

        void onRequestSetAmount();

        void onRequestPinEntry(PinEntrySource pinEntrySource);

        void onRequestOnlineProcess(String onlineResultStr);

        void onRequestTerminalTime();

        void onRequestDisplayText(DisplayText lcdDisplayText);

        void onRequestDisplayAsterisk(int remainingLength);

        void onRequestDisplayLEDIndicator(ContactlessStatus status);

        void onRequestProduceAudioTone(ContactlessStatusTone tone);

        void onRequestClearDisplay();

        void onRequestFinalConfirm();

        void onRequestPrintData(int index, boolean isFinal);

        void onPrintDataCancelled();

        void onPrintDataEnd();

        void onBatteryLow(BatteryStatus batteryStatus);

        void onAudioDevicePlugged();

        void onAudioDeviceUnplugged();

        void onError(Error errorState, String message);

        void onSessionInitialized();

        void onSessionError(SessionError errorState, String message);

        void onAudioAutoConfigProgressUpdate(double percentage);

        void onAudioAutoConfigCompleted(boolean isDefaultMode, String defaultMode);

        void onAudioAutoConfigError(AudioAutoConfigError err);

        void onNoAudioDeviceDetected();

        void onDeviceHere(boolean isDeviceHere);

        void onPowerDown();

        void onPowerButtonPressed();

        void onDeviceReset();

        void onEnterStandbyMode();

        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> responseData);

        void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

        void onReturnControlLEDResult(boolean isSuccess, String transactionResult);

        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> vasData);

        void onRequestStartEmv();

        void onDeviceDisplayingPrompt();

        void onRequestKeypadResponse();

        void onReturnDisplayPromptResult(DisplayPromptResult result);

        void onReturnFunctionKey(FunctionKey functionKey);

        void onBarcodeReaderConnected();

        void onBarcodeReaderDisconnected();

        void onReturnBarcode(String barcode);
    }

    public void startSPoCSecureProvisioning() {
        DebugLog.log("[BBDeviceController] [startSPoCSecureProvisioning]");

        // The connection is checked before the SPoC controller. With no connection, onError is
        // reported even if the controller is also absent, and onSPoCError is not.
        if (getConnectionType() == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
        } else if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The session token is read when the runnable runs on the main thread, not
                        // when this method is called, so btSession must be non-null at that later
                        // time. Any Throwable is logged here and never reaches a listener.
                        sendCommandToPinCvm(null, 1001, btSession.getSessionToken());
                    } catch (Throwable t) {
                        log("[startSPoCSecureProvisioning] e : " + t.toString());
                        t.printStackTrace();
                    }
                }
            });
        } else {
            // Reached only when a connection exists but no SPoC controller is present.
            onSPoCError(SPoCError.SETUP_ERROR, "Missing SPoC_BBDeviceSPOCController");
        }
    }

    public void toSPoCFunctionRandom5MinAttestation() {
        DebugLog.log("[BBDeviceController] [toSPoCFunctionRandom5MinAttestation]");

        if (getConnectionType() == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
        } else if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A Throwable is caught without logging, so a failure here produces no
                        // callback.
                        sendCommandToPinCvm(null, 1002, "");
                    } catch (Throwable t) {
                    }
                }
            });
        } else {
            onSPoCError(SPoCError.SETUP_ERROR, "Missing SPoC_BBDeviceSPOCController");
        }
    }

    /**
     * Unlike the two methods above, this does not check the connection type. It only requires the
     * SPoC controller.
     */
    public void toSPoCFunctionShowPinPad() {
        if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCommandToPinCvm(null, 1000, "");
                    } catch (Throwable t) {
                    }
                }
            });
        } else {
            onSPoCError(SPoCError.SETUP_ERROR, "Missing SPoC_BBDeviceSPOCController");
        }
    }

    /**
     * Package-private. Without a SPoC controller this does nothing and reports no error, unlike
     * the public entry points.
     */
    void toSPoCFunctionRandom1Min() {
        if (hasSPoCController) {
            // Runs on the calling thread before the command is posted, so the channel state
            // changes before the device command is sent. Needs pairingHelper to be non-null.
            pairingHelper.startRandom1Min();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCommandToPinCvm(null, 1003, "");
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    void toSPoCFunctionSecureChannelReset() {
        if (hasSPoCController) {
            // The reset runs synchronously, before the posted command, so it is in effect when the
            // command is sent.
            pairingHelper.resetSecureChannel();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCommandToPinCvm(null, 1006, "");
                    } catch (Throwable t) {
                    }
                }
            });
        } else {
            // Without a SPoC controller, the session is closed before the error is posted.
            // btSession must be non-null here.
            btSession.close();
            onSPoCError(SPoCError.SETUP_ERROR, "Missing SPoC_BBDeviceSPOCController");
        }
    }

    /**
     * Without a SPoC controller this does nothing and reports no error.
     */
    void toSPoCFunctionRandom3MinAttestation() {
        if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCommandToPinCvm(null, 1007, "");
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    /**
     * Without a SPoC controller this does nothing and reports no error.
     */
    void toSPoCFunctionRandom2MinAttestation() {
        if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendCommandToPinCvm(null, 1005, "");
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    /**
     * Sends data to the SPoC device on the main thread.
     */
    void sendSPoCCommand(final String data) {
        // Without a SPoC controller the data is dropped and no error is reported. data is final so
        // the runnable can capture it.
        if (hasSPoCController) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendDataToPinCvm((Context) null, data);
                    } catch (Throwable t) {
                    }
                }
            });
        }
    }

    // Bits 1-2 of the controller status.
    int getConnectionStatusCode() {
        // Shift binds tighter than &, so this is (status >> 1) & 3, always in 0..3. For status 13
        // (binary 1101): 13 >> 1 = 6, and 6 & 3 = 2. It throws NullPointerException while the
        // static bluetoothController2 is still null.
        return bluetoothController2.getStatus() >> 1 & 3;
    }

    // Bit 0 of the controller status.
    int getConnectionStatusFlag() {
        // Always 0 or 1. For status 13 the result is 1, and for 12 it is 0. Like the status code,
        // it needs bluetoothController2 to be set first.
        return bluetoothController2.getStatus() & 1;
    }

    /**
     * Static and initially null. Both status accessors dereference it.
     */
    static com.bbpos.bbdevice001.BluetoothController bluetoothController2 = null;
    /**
     * Static, so it is shared by all controller instances. It starts false, and every SPoC entry
     * point checks it before posting a command.
     */
    static boolean hasSPoCController = false;
    BluetoothSession btSession;

    SPoCSecureChannel pairingHelper;
    /**
     * Static, so there is one SPoC listener for all instances, and a later assignment replaces the
     * earlier one.
     */
    static BBDeviceControllerSPoCListener spocListener;

    void onSPoCError(final SPoCError spocError, final String errorMessage) {
        DebugLog.log("[BBDeviceController] [onSPoCError] spocError : " + spocError + ", errorMessage : "
                + errorMessage);

        // The log line is written right away on the caller's thread, but delivery is posted. The
        // static listener is read when the runnable runs, so a listener set or cleared in between
        // decides delivery, and a null listener drops the event.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (BBDeviceController.spocListener != null) {
                    BBDeviceController.spocListener.onSPoCError(spocError, errorMessage);
                }
            }
        });
    }

    void onSPoCSecureProvisioningCompleted() {
        DebugLog.log("[BBDeviceController] [onSPoCSecureProvisioningCompleted]");
        // Delivered on the main thread. If no SPoC listener is registered when the runnable runs,
        // the event is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (BBDeviceController.spocListener != null) {
                    BBDeviceController.spocListener.onSPoCSecureProvisioningCompleted();
                }
            }
        });
    }

    void onSPoCRequestSecureProvisioning() {
        DebugLog.log("[BBDeviceController] [onSPoCRequestSecureProvisioning]");

        // Delivered on the main thread. If no SPoC listener is registered when the runnable runs,
        // the event is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (BBDeviceController.spocListener != null) {
                    BBDeviceController.spocListener.onSPoCRequestSecureProvisioning();
                }
            }
        });
    }

    /**
     * Bound to the main looper, so every posted command and listener callback runs on the main
     * thread, in posting order, after the posting method has returned. This holds whichever thread
     * first loads the class.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
}
