package com.bbpos.bbdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.DeviceBridge;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Nearly all connection, transaction and listener state is static, so every instance shares it.
 * Only checkCardMode, deviceId, dataHex, released and the channel, packet and formatter helpers
 * belong to each instance.
 */
public class BBDeviceController {

	/**
	 * This interface is used to receive callbacks
	 * from BBDeviceSPoCController
	 */
	public interface BBDeviceControllerSPoCListener {

		/**
		 * Notifies if the secure provisioning is required
		 */
		public void onSPoCRequestSecureProvisioning();

		/**
		 * Notifies if the secure provisioning was performed successfully
		 */
		public void onSPoCSecureProvisioningCompleted();
		public void onSPoCError(SPoCError error, String initData);
	}

    static final byte[] magicBytes = new byte[]{-52, 109, 97, 29};

	/**
	 * Besides the enum itself, startEmv accepts the names as strings, and a missing or empty value
	 * means START. The direct command encodes START as 0x00 and force online as 0x01.
	 */
	public enum EmvOption {
		/**
		 * EMV start
		 */
		START,
	    /**
	     * EMV start and go online
	     */
		START_WITH_FORCE_ONLINE,

	}

    /**
     * This object contains check card modes used for `checkCard` method.
     */
    public static enum CheckCardMode {
        /**
         * The card reader is able to receive a card swipe or insert.
         */
        SWIPE_OR_INSERT, 
        /**
         * The card reader is able to receive a card swipe.
         */
        SWIPE, 
        /**
         * The card reader is able to receive a card insert.
         */
        INSERT, 
        /**
         * The card reader is able to receive a card tap.
         */
        TAP, 
        /**
         * The card reader is able to receive a card swipe or tap.
         */
        SWIPE_OR_TAP, 
        /**
         * The card reader is able to receive a card insert or tap.
         */
        INSERT_OR_TAP, 
        /**
         * The card reader is able to receive a card swipe, insert, or tap.
         */
        SWIPE_OR_INSERT_OR_TAP, 
        /**
         * The card reader expects a manual PAN data entry.
         */
        MANUAL_PAN_ENTRY, 
        /**
         * The card reader expects a QR code scan.
         */
        QR_CODE,
    }

    /**
     * ordinal() and values() follow declaration order. If anything depends on either, add new
     * constants at the end so earlier positions stay fixed.
     */
    public enum Error {
        UNKNOWN,
        CMD_NOT_AVAILABLE,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        FAIL_TO_START_BT,
        VOLUME_WARNING_NOT_ACCEPTED,
        FAIL_TO_START_AUDIO,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        COMM_LINK_UNINITIALIZED,
        @Deprecated BTV4_NOT_SUPPORTED,
        FAIL_TO_START_SERIAL,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED,
        CHANNEL_BUFFER_FULL,
        BLUETOOTH_PERMISSION_DENIED,
        HARDWARE_NOT_SUPPORTED,
        TAMPER,
        PCI_ERROR,
        AUDIO_PERMISSION_DENIED,
        BLUETOOTH_LOCATION_PERMISSION_DENIED,
        SERIAL_PERMISSION_DENIED,
        PAIRING_ERROR,
        PAIRING_ERROR_INCORRECT_PASSKEY,
        PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE,
        BLE_SECURE_CONNECTION_NOT_SUPPORTED,
        NFC_NOT_SUPPORTED,
        NFC_PERMISSION_DENIED,
        NFC_DISABLED,
        CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE
    }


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
	}

    /**
     * Represent transaction type option used for EMV transactions.
     */
    public enum TransactionType {
        /** Goods purchase transaction */
        GOODS,
        /** Services purchase transaction */
        SERVICES,
        /** Cash back transaction */
        CASHBACK,
        /** Balance inquiry transaction */
        INQUIRY,
        /** Transfer transaction */
        TRANSFER,
        /** Payment transaction */
        PAYMENT,
        /** Refund transaction */
        REFUND,
        /** Cash transaction */
        CASH,
        /** Void transaction */
        VOID,
        /** Reversal transaction */
        REVERSAL,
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

    public enum DisplayText {
        APPROVED,
        CALL_YOUR_BANK,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        PROCESSING,
        LAST_PIN_TRY,
        PRESENT_CARD,
        SELECT_ACCOUNT,
        APPROVED_PLEASE_SIGN,
        PRESENT_CARD_AGAIN,
        AUTHORISING,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        INSERT_OR_SWIPE_CARD,
        MULTIPLE_CARDS_DETECTED,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        PIN_TRY_LIMIT_EXCEEDED,
        NOT_ICC_CARD,
        CARD_INSERTED,
        CARD_REMOVED,
        NO_EMV_APPS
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
     * Represent currency character used for EMV transactions.
     */
    public enum CurrencyCharacter {
        /** Alphabet character */
        A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
        /** Rupee symbol */
        RUPEE,
        /** Yen symbol. */
        YEN,
        /** Pound sterling symbol */
        POUND,
        /** Euro symbol */
        EURO,
        /** Won symbol */
        WON,
        /** Dirham symbol */
        DIRHAM,
        /** Riyal symbol */
        RIYAL,
        /** Second riyal symbol */
        RIYAL_2,
        /** Dollar symbol */
        DOLLAR,
        /** SPACE character */
        SPACE,
        /** Slash and dot character */
        SLASH_AND_DOT,
        /** Dot character */
        DOT,
        /** Yuan symbol */
        YUAN,
        /** New Shekel symbol */
        NEW_SHEKEL,
    }

	/**
	 * SUCCESS and the other values are reported through onReturnUpdateTerminalSettingResult;
	 * updateTerminalSetting itself sends TLV_INCORRECT and TAG_NOT_ALLOWED_TO_ACCESS.
	 */
	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT,

		TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}

    public enum AmountInputType {
        AMOUNT_ONLY,
        AMOUNT_AND_CASHBACK,
        CASHBACK_ONLY,
        TIPS_ONLY,
        AMOUNT_AND_TIPS,
        AMOUNT_AND_TIPS_IN_PERCENTAGE
    }

	/**
	 * Enum of BBDeviceController accessory connection mode<br>
	 */
	enum ConnectionType {
		/**
		 * No connection
		 */
		NONE,
		/**
		 * Audio jack connection
		 */
		AUDIO,
		/**
		 * Bluetooth 2 connection
		 */
		BLUETOOTH_2,
		/**
		 * Bluetooth 4 connection
		 */
		BLUETOOTH_4,
		/**
		 * Serial port connection
		 */
		SERIAL,
		/**
		 * USB connection
		 */
		USB,
	}

    /**
     * This has one BLUETOOTH where ConnectionType has BLUETOOTH_2 and BLUETOOTH_4, so a
     * ConnectionMode alone cannot tell which Bluetooth link is in use.
     */
    public enum ConnectionMode {
        NONE,
        AUDIO,
        BLUETOOTH,
        SERIAL,
        USB
    }

	/**
	 * Progress of the current link. CONNECTING blocks the USB and Bluetooth stop and disconnect
	 * calls.
	 */
	enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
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
     * Enumerates all encryption key sources.
     */
    public enum EncryptionKeySource 
    {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BOTH,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY,
    }

    /**
     * Enumerates the key usages of the encryption keys.
     */
    public enum EncryptionKeyUsage 
    {
        TEK,
        TAK,
        TPK,
    }
    /**
     * Enumerates all encryption methods.
     */
    public enum EncryptionMethod 
    {
        TDES_ECB,
        TDES_CBC,
        AES_ECB,
        AES_CBC,
        MAC_ANSI_X9_9,
        MAC_ANSI_X9_19,
        MAC_METHOD_1,
        MAC_METHOD_2,
    }

    /**
     * Enumerates the padding methods of the encrypted data.
     */
    public enum EncryptionPaddingMethod 
    {
        ZERO_PADDING,
        PKCS7,
    }

    /**
     * Source of the PIN entry, passed to {@link BBDeviceControllerListener#onRequestPinEntry(PinEntrySource)}.
     */
    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum CardScheme {
        VISA,
        MASTER,
        UNIONPAY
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

    public enum ReadNdefRecord {
        READ_1ST,
        READ_NEXT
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

    public enum LEDMode {
        DEFAULT,
        ON,
        OFF,
        FLASH
    }

    public enum VASTerminalMode {
        VAS,
        DUAL,
        SINGLE,
        PAYMENT
    }

    public enum VASResult {
        SUCCESS,
        VAS_DATA_NOT_FOUND,
        VAS_DATA_NOT_ACTIVATED,
        USER_INTERVENTION_REQUIRED,
        INCORRECT_COMMAND_DATA,
        UNSUPPORTED_APP_VERSION,
        NON_VAS_CARD_DETECTED
    }

    public enum VASProtocolMode {
        URL,
        FULL
    }

    /**
     * Represent optional prompt modes for calling method
     * {@link BBDeviceController#displayPrompt(Hashtable data)}.
     */
    public enum DisplayPromptOption {
        /** The prompt is only displayed. */
        DISPLAY_ONLY,
        /** The prompt is displayed with confirm buttons. */
        DISPLAY_WITH_CONFIRM_BUTTONS,
        /** The prompt will be displayed until it is cancelled by {@link BBDeviceController#cancelDisplayPrompt()}. */
        DISPLAY_ONLY_WITHOUT_TIMEOUT
    }

    public enum DisplayPromptResult {
        CANCELLED_BY_COMMAND,
        DISPLAY_END,
        CONFIRM_BUTTON_PRESSED,
        CANCEL_BUTTON_PRESSED,
        BUTTON_CONFIRMATION_TIMEOUT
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

    enum NotifyType {
        /** Notification on Bluetooth v2 disconnected **/
        NotifyOnBTv2Disconnected,
        /** Notification on error **/
        NotifyOnError
    }

    /**
     * Function key passed to {@link BBDeviceControllerListener#onReturnFunctionKey(FunctionKey)}.
     */
    public enum FunctionKey {
        F1,
        F2,
        F3
    }

    static byte[] encodedLabelBytes = new byte[]{(byte) 67, (byte) 66, (byte) 47, (byte) 78, (byte) 111, (byte) 80, (byte) 97};

	/**
	 * This map is keyed by the four-character padded currency code. Its value is the type byte
	 * written after the code in the amount-input payload.
	 */
	static final Hashtable<String, Integer> codeTypes = new Hashtable<String, Integer>(); 
    
    /**
     * This is the first payload byte of the local commands that take a payload, except the
     * cancelSetAmount command.
     */
    static byte commandPrefix;
	/** Rate chosen from the device model. */
	static int modelRate;
    static boolean ackPending = false;

    /**
     * Bound to the main looper, so every posted command and listener callback runs on the main
     * thread, in posting order, after the posting method has returned. This holds whichever thread
     * first loads the class.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    private static ClassLoader classLoader;
    /**
     * Static, so the instance held here stays reachable for as long as the class is loaded.
     */
    static BBDeviceController instance;

	/**
	 * This field is static, so one listener serves every controller instance. It must be set
	 * before any device callback fires, because the posted runnables call it with no null check.
	 */
	static BBDeviceControllerListener listener;
    /**
     * Static, so there is one SPoC listener for all instances, and a later assignment replaces the
     * earlier one.
     */
    static BBDeviceControllerSPoCListener spocListener;
    static DeviceBridge bluetoothController2 = null;
    static AudioController audioController = null;
    static ControllerCallbackAdapter audioHelper = null;
    static com.bbpos.bbdevice001.BarcodeReader barcodeReader = null;
    static EventRouter eventRouter = null;
    /**
     * Synchronizing on a null reference throws NullPointerException, so this must be assigned
     * before any block locks on it.
     */
    static Object connectionLock = null;
	/**
	 * firmwareVersion decides, in startEmvDispatch, whether the EMV start command carries TLV
	 * data.
	 */
	static byte[] firmwareVersion = null;

    /**
     * These fields are static, so the connection state and controllers are shared by every
     * BBDeviceController instance.
     */
    static boolean bleConnected = false;
    private static ConnectionState connectionState = ConnectionState.IDLE;
    private static int commandCounter = 0;
    private static boolean busy = false;
    /**
     * Starts at -1, as do lastCommandId and lastResultCode, which marks a field that has not been
     * assigned yet.
     */
    private static int pendingCommandCode = -1;
    private static boolean amountRequested = false;
    /**
     * Amounts are held as strings that start at "0" rather than null, so they can be read before
     * any amount is set.
     */
    private static String amountValue = "0";
	/**
	 * A non-null value makes onRequestSetAmount send the transaction request at once instead of
	 * prompting the listener.
	 */
	private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    static boolean currencyCharsEnabled = false;
    
    CheckCardMode checkCardMode = null;
    static byte[] responseBuffer = null;
    static int lastCommandId = -1;
    static int lastResultCode = -1;
    static boolean sessionInitialized;
    static byte[] encryptionData;
    static boolean isPaused = false;
	
	private static boolean emvCardNumberRequested = false;
    private static boolean cancelRequested = false;
    static boolean apduLengthOmitted = false;
    private String deviceId = "";
    private String dataHex = "";
    private static byte[] pendingData;
    private boolean released = false;
    static boolean reconnectEnabled = false;
    static boolean spocEnabled = false;
    /**
     * getName returns the fully qualified name, which is 37 characters. Before API 26,
     * Log.isLoggable rejects tags longer than 23 characters, while the plain Log methods accept
     * them.
     */
    private static final String TAG = BBDeviceController.class.getName();

	static {
		// Models in this list use the alternate set of command prefixes
		boolean altPrefix = false;
		// Build.MODEL is compared ignoring case but must otherwise match in full. Some models here
		// also appear in a rate list below (MT620 with 2000, XT800 and ST25i with 4000), so both
		// choices combine to pick the prefix.
		if ((Build.MODEL.equalsIgnoreCase("mb860"))
				|| Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX")
				|| Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("HTC T528w")
				|| Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro")
				|| Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify")
				|| Build.MODEL.equalsIgnoreCase("MT620")) {
			altPrefix = true;
		}
		// The rate lists are checked in order and the first match wins. A model listed under 2000
		// would never reach the 4000 check.
		if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680")
				|| Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("Huawei-M835")
				|| Build.MODEL.equalsIgnoreCase("VS840 4G")
				|| Build.MODEL.equalsIgnoreCase("LG-LS840")
				|| Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("SCH-I200")
				|| Build.MODEL.equalsIgnoreCase("SGH-T769")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			modelRate = 2000;
		} else if ((Build.MODEL.equalsIgnoreCase("Lenovo A360"))
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A789")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A798T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S720")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S880")
				|| Build.MODEL.equalsIgnoreCase("Nexus One")
				|| Build.MODEL.equalsIgnoreCase("HTC One X")
				|| Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("Hyundai H6")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
				|| Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("MI 1SC")
				|| Build.MODEL.equalsIgnoreCase("MI-One Plus")
				|| Build.MODEL.equalsIgnoreCase("MI 2") || Build.MODEL.equalsIgnoreCase("MI 2S")
				|| Build.MODEL.equalsIgnoreCase("LG-LS970")
				|| Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("K-Touch W619")
				|| Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("ADR6400L")
				|| Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("LG-E739")
				|| Build.MODEL.equalsIgnoreCase("LG-MS840")
				|| Build.MODEL.equalsIgnoreCase("7260A")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("R811")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082i")
				|| Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("2013022")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A750")
				|| Build.MODEL.equalsIgnoreCase("H30-T00")
				|| Build.MODEL.equalsIgnoreCase("HTC S720t")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082")
				|| Build.MODEL.equalsIgnoreCase("S36h")
				|| Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| Build.MODEL.equalsIgnoreCase("SM-N9009")
				|| Build.MODEL.equalsIgnoreCase("SM-N9005")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			modelRate = 4000;
		} else {
			// Any model not listed in either rate list gets this rate.
			modelRate = 7350;
		}

		// The prefix is derived from both choices. Each alternate value is the normal value plus
		// one: for example MT620 gives rate 2000 and alternate prefix 3, where a non-alternate
		// 2000 model gets 2. This runs once when the class loads, so both values stay fixed for
		// the life of the process.
		if (altPrefix) {
			if (modelRate == 2000) {
				commandPrefix = 3;
			} else if (modelRate == 4000) {
				commandPrefix = 1;
			} else {
				commandPrefix = 17;
			}
		} else if (modelRate == 2000) {
			commandPrefix = 2;
		} else if (modelRate == 4000) {
			commandPrefix = 0;
		} else {
			commandPrefix = 16;
		}

		// Keys are four-character, zero-padded strings, so lookups must use the same form: "108"
		// does not find "0108". Every value is 0, 2 or 3. Hashtable.get returns null for a key not
		// listed here, so callers must check for null before unboxing.
		codeTypes.put("0108", 0);
		codeTypes.put("0152", 0);
		codeTypes.put("0174", 0);
		codeTypes.put("0218", 0);
		codeTypes.put("0262", 0);
		codeTypes.put("0324", 0);
		codeTypes.put("0352", 0);
		codeTypes.put("0392", 0);
		codeTypes.put("0410", 0);
		codeTypes.put("0548", 0);
		codeTypes.put("0600", 0);
		codeTypes.put("0646", 0);
		codeTypes.put("0704", 0);
		codeTypes.put("0800", 0);
		codeTypes.put("0940", 0);
		codeTypes.put("0950", 0);
		codeTypes.put("0952", 0);
		codeTypes.put("0953", 0);
		codeTypes.put("0974", 0);
		codeTypes.put("0990", 0);
		codeTypes.put("0008", 2);
		codeTypes.put("0012", 2);
		codeTypes.put("0032", 2);
		codeTypes.put("0036", 2);
		codeTypes.put("0044", 2);
		codeTypes.put("0048", 3);
		codeTypes.put("0050", 2);
		codeTypes.put("0051", 2);
		codeTypes.put("0052", 2);
		codeTypes.put("0060", 2);
		codeTypes.put("0064", 2);
		codeTypes.put("0068", 2);
		codeTypes.put("0072", 2);
		codeTypes.put("0084", 2);
		codeTypes.put("0090", 2);
		codeTypes.put("0096", 2);
		codeTypes.put("0104", 2);
		codeTypes.put("0116", 2);
		codeTypes.put("0124", 2);
		codeTypes.put("0132", 2);
		codeTypes.put("0136", 2);
		codeTypes.put("0144", 2);
		codeTypes.put("0156", 2);
		codeTypes.put("0170", 2);
		codeTypes.put("0188", 2);
		codeTypes.put("0191", 2);
		codeTypes.put("0192", 2);
		codeTypes.put("0203", 2);
		codeTypes.put("0208", 2);
		codeTypes.put("0214", 2);
		codeTypes.put("0222", 2);
		codeTypes.put("0230", 2);
		codeTypes.put("0232", 2);
		codeTypes.put("0238", 2);
		codeTypes.put("0242", 2);
		codeTypes.put("0270", 2);
		codeTypes.put("0292", 2);
		codeTypes.put("0320", 2);
		codeTypes.put("0328", 2);
		codeTypes.put("0332", 2);
		codeTypes.put("0340", 2);
		codeTypes.put("0344", 2);
		codeTypes.put("0348", 2);
		codeTypes.put("0356", 2);
		codeTypes.put("0360", 2);
		codeTypes.put("0364", 2);
		codeTypes.put("0368", 3);
		codeTypes.put("0376", 2);
		codeTypes.put("0388", 2);
		codeTypes.put("0398", 2);
		codeTypes.put("0400", 3);
		codeTypes.put("0404", 2);
		codeTypes.put("0408", 2);
		codeTypes.put("0414", 3);
		codeTypes.put("0417", 2);
		codeTypes.put("0418", 2);
		codeTypes.put("0422", 2);
		codeTypes.put("0426", 2);
		codeTypes.put("0428", 2);
		codeTypes.put("0430", 2);
		codeTypes.put("0434", 3);
		codeTypes.put("0440", 2);
		codeTypes.put("0446", 2);
		codeTypes.put("0454", 2);
		codeTypes.put("0458", 2);
		codeTypes.put("0462", 2);
		codeTypes.put("0478", 2);
		codeTypes.put("0480", 2);
		codeTypes.put("0484", 2);
		codeTypes.put("0496", 2);
		codeTypes.put("0498", 2);
		codeTypes.put("0504", 2);
		codeTypes.put("0512", 3);
		codeTypes.put("0516", 2);
		codeTypes.put("0524", 2);
		codeTypes.put("0532", 2);
		codeTypes.put("0533", 2);
		codeTypes.put("0554", 2);
		codeTypes.put("0558", 2);
		codeTypes.put("0566", 2);
		codeTypes.put("0578", 2);
		codeTypes.put("0586", 2);
		codeTypes.put("0590", 2);
		codeTypes.put("0598", 2);
		codeTypes.put("0604", 2);
		codeTypes.put("0608", 2);
		codeTypes.put("0634", 2);
		codeTypes.put("0643", 2);
		codeTypes.put("0654", 2);
		codeTypes.put("0678", 2);
		codeTypes.put("0682", 2);
		codeTypes.put("0690", 2);
		codeTypes.put("0694", 2);
		codeTypes.put("0702", 2);
		codeTypes.put("0706", 2);
		codeTypes.put("0710", 2);
		codeTypes.put("0728", 2);
		codeTypes.put("0748", 2);
		codeTypes.put("0752", 2);
		codeTypes.put("0756", 2);
		codeTypes.put("0760", 2);
		codeTypes.put("0764", 2);
		codeTypes.put("0776", 2);
		codeTypes.put("0780", 2);
		codeTypes.put("0784", 2);
		codeTypes.put("0788", 3);
		codeTypes.put("0807", 2);
		codeTypes.put("0818", 2);
		codeTypes.put("0826", 2);
		codeTypes.put("0834", 2);
		codeTypes.put("0840", 2);
		codeTypes.put("0858", 2);
		codeTypes.put("0860", 2);
		codeTypes.put("0882", 2);
		codeTypes.put("0886", 2);
		codeTypes.put("0901", 2);
		codeTypes.put("0928", 2);
		codeTypes.put("0931", 2);
		codeTypes.put("0932", 2);
		codeTypes.put("0933", 2);
		codeTypes.put("0934", 2);
		codeTypes.put("0936", 2);
		codeTypes.put("0937", 2);
		codeTypes.put("0938", 2);
		codeTypes.put("0941", 2);
		codeTypes.put("0943", 2);
		codeTypes.put("0944", 2);
		codeTypes.put("0946", 2);
		codeTypes.put("0947", 2);
		codeTypes.put("0948", 2);
		codeTypes.put("0949", 2);
		codeTypes.put("0951", 2);
		codeTypes.put("0967", 2);
		codeTypes.put("0968", 2);
		codeTypes.put("0969", 2);
		codeTypes.put("0970", 2);
		codeTypes.put("0971", 2);
		codeTypes.put("0972", 2);
		codeTypes.put("0973", 2);
		codeTypes.put("0975", 2);
		codeTypes.put("0976", 2);
		codeTypes.put("0977", 2);
		codeTypes.put("0978", 2);
		codeTypes.put("0979", 2);
		codeTypes.put("0980", 2);
		codeTypes.put("0981", 2);
		codeTypes.put("0984", 2);
		codeTypes.put("0985", 2);
		codeTypes.put("0986", 2);
		codeTypes.put("0997", 2);
		codeTypes.put("0998", 2);
	}

	/** The application context. */
	static Context appContext;

    static CommandChannel commandBuffer;

	static BluetoothManager bluetoothController;

    static boolean hasOtaController = false;
    /**
     * Static, so it is shared by all controller instances. It starts false, and every SPoC entry
     * point checks it before posting a command.
     */
    static boolean hasSPoCController = false;

	/* BLE client instance */
	BtLeSession btLeSession;

	/*Bluetooth client instance */
	BluetoothSession btSession;

    CommandState commandState;

    SPoCSecureChannel pairingHelper;

	/**
	 * Constructs the BBDeviceController with BBDeviceControllerListener.
	 * 
	 * @param context the application context
	 * @param controllerListener the listener of BBDeviceController
	 */
    BBDeviceController(Context context, BBDeviceControllerListener controllerListener) {
		DebugLog.debug("[BBDeviceController] [BBDeviceController]");
		// The context and listener are static, so a second controller replaces the first one's
		// values.
		appContext = context;
		listener = controllerListener;

		DebugLog.init();
		ControllerHolder.controller = this;

		clearDeviceId();
		commandBuffer = new CommandChannel(this);
		bluetoothController = new BluetoothManager(context, this);
		audioLink = new ToneCommandSender(this);
		audioHelper = new ControllerCallbackAdapter(this);
		eventRouter = new EventRouter(this);

		// The barcode reader must be created after eventRouter, because it is handed that router.
		barcodeReader = new BarcodeReader(context, eventRouter);

		setLinkType(ConnectionType.NONE);


		// Class.forName also initializes the class, so its static initializers run during this
		// check.
		hasOtaController = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

		hasSPoCController = isClassAvailable("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		log("[BBDeviceController] [BBDeviceController] hasReferenceBBDeviceSPoCController : " + hasSPoCController);

		if (hasSPoCController) {
			// The listener class must be loadable by the same class loader that loaded this class.
			classLoader = BBDeviceController.class.getClassLoader();

			try {
				// connectionLock holds the listener instance. newInstance needs an accessible
				// no-argument constructor.
				Class<?> aClass = classLoader.loadClass("com.bbpos.bbdevice.MyBBDeviceSPoCControllerListener");
				log ("aClass.getName() = " + aClass.getName());
				connectionLock = aClass.newInstance();
				Method[] method = aClass.getDeclaredMethods();
				for (Method aMethod : method) {
					String mname = aMethod.getName();
					log ("mname = " + mname);
					// Every declared method with this name, in any letter case, is invoked with
					// this controller. Exceptions it throws are swallowed.
					if (mname.equalsIgnoreCase("setBBDeviceController")) {
						try {
							aMethod.invoke(connectionLock, this);
						} catch (InvocationTargetException e) {
						}
					}
				}
			} catch (ClassNotFoundException e) {
				// When the class is missing, only the stack trace is printed. connectionLock keeps
				// its previous value, which is null on first construction, and the next block
				// still runs with that value.
				e.printStackTrace();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}

			// Any failure here, including a missing method, is caught and only logged, so
			// construction always continues. getInstance is invoked with a null receiver, so it
			// must be static and take a Context. setAccessible allows non-public methods to be
			// called.
			try {
				Class<?> aClass = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
				log ("sClass.getName() = " + aClass.getName());
				Method getInstanceMethod = aClass.getDeclaredMethod("getInstance", Context.class);
				getInstanceMethod.setAccessible(true);
				Object aObject = getInstanceMethod.invoke(null, context);
				// The parameter type must be exactly Object for getDeclaredMethod to find this
				// method.
				Method setListener = aClass.getDeclaredMethod("setCallbackListener", Object.class);
				setListener.setAccessible(true);
				setListener.invoke(aObject, connectionLock);
			} catch (Throwable e) {
				log("[BBDeviceController] e : " + e.toString());
				e.printStackTrace();
			}

			// Created only when the SPoC class exists. Otherwise pairingHelper stays null.
			pairingHelper = new SPoCSecureChannel(this);
		}

		// These instance fields are null until this point in the constructor.
		commandState = new CommandState();
		btLeSession = new BtLeSession();
		btSession = new BluetoothSession(this);
	}

	/** Debug logging; intentionally does nothing. */
	private void log(String msg) {}

	/**
	 * The audio controller is created on the first call only. It uses the context and helper
	 * present at that moment, and later calls keep that instance even after a new construction.
	 */
	private void lazyInit() {
		if (null == audioController) {
			audioController = AudioController.getInstance(appContext, audioHelper);
		}
	}

	/**
	 * Only ClassNotFoundException is turned into false. Other errors raised while loading or
	 * initializing the class propagate to the caller.
	 */
	static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Stored in a static field, so the listener is shared by all controllers and replaced by each
	 * call.
	 */
	public void setSPoCListener(BBDeviceControllerSPoCListener spocListener) {
		BBDeviceController.spocListener = spocListener;
	}
    /**
     * This is the mode checked together with the audio plug state on the non-audio, non-BLE paths.
     * It is separate from getConnectionType().
     */
    private static ConnectionType connectionMode;
	private static boolean isSecureConnection = false;
    private static String cashbackAmount = "0";
    private static String currencyCode = "";

	static boolean amountInputEnabled;
    /**
     * Shared by the CAPK update and the encrypt-data transfers. Both reset it to 0 before their
     * first chunk, so only one chunked transfer can be in progress at a time.
     */
    static int chunkIndex = 0;
    static byte[] capkData;
	private static ToneCommandSender audioLink;
	boolean audioMode = false;
	
	/**
	 * Any earlier link object is closed first, so only one exists at a time. The new link is
	 * opened on the main thread.
	 */
	void connect() {
		if (bluetoothController2 != null)  {
			bluetoothController2.stop();
			bluetoothController2 = null;
		}

		if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
			// Automatic reconnection is turned off before the new Bluetooth 2 session starts.
			bluetoothController.autoReconnect = false;
		}
		
		handler.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
					bluetoothController2 = new DeviceBridge(appContext, new DeviceEventForwarder(instance));
					bluetoothController.startSession();
					bluetoothController2.connectBluetooth2(bluetoothController.getInputStream(), BluetoothManager.outputStream);
					bleConnected = true;
				} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
					bluetoothController2 = new DeviceBridge(appContext, new DeviceEventForwarder(instance));
					
					PipedInputStream pipedInputStream = bluetoothController.getInputStream();
					// With no input stream, the link object stays created but is left unconnected,
					// and bleConnected is not set.
					if (pipedInputStream == null) {
						return;
					}
					
					bluetoothController2.connectBluetooth4(bluetoothController.txCharacteristic, bluetoothController.rxCharacteristic, pipedInputStream, bluetoothController.bluetoothGatt);
					bleConnected = true;
				} else if (getConnectionType() == ConnectionType.SERIAL) {
					bleConnected = true;
					bluetoothController2 = new DeviceBridge(appContext, new DeviceEventForwarder(instance));
					bluetoothController2.startSerial();
				} else if (getConnectionType() == ConnectionType.USB) {
					bleConnected = true;
					bluetoothController2 = new DeviceBridge(appContext, new DeviceEventForwarder(instance));
					bluetoothController2.startUsb();
				} else if (getConnectionType() == ConnectionType.AUDIO) {
					bleConnected = true;
					bluetoothController2 = new DeviceBridge(appContext, new DeviceEventForwarder(instance));
					bluetoothController2.startAudio();
					// Secure mode is applied only after audio has started.
					bluetoothController2.setSecureMode(audioMode);
					// The audio channel's calls go over this link (SDK mode).
					audioController.useBridge(bluetoothController2);
				}
			}
			
		});
	}
	
	void disconnect() {
		// The link is stopped according to the mode it reports, then closed and dropped.
		if (bluetoothController2 != null) {
			// An audio channel on this link goes back to the tone route first.
			if (getConnectionType() == ConnectionType.AUDIO) {
				audioController.useBridge(null);
			}

			if (bluetoothController2.getTransportType() == DeviceBridge.TransportType.AUDIO) {
				bluetoothController2.stopAudio();
			} else if (bluetoothController2.getTransportType() == DeviceBridge.TransportType.USB) {
				bluetoothController2.startUsbHost();
			} else if (bluetoothController2.getTransportType() == DeviceBridge.TransportType.BLUETOOTH_2) {
				bluetoothController2.disconnectBtv2();
			} else if (bluetoothController2.getTransportType() == DeviceBridge.TransportType.BLUETOOTH_4) {
				bluetoothController2.disconnectBtv4();
			} else if (bluetoothController2.getTransportType() == DeviceBridge.TransportType.SERIAL) {
				bluetoothController2.stopSerial();
			}

			bluetoothController2.stop();
			bluetoothController2 = null;
			bleConnected = false;
		}
	}
	
	void clearDeviceId() {
		// Clearing the device id also clears the hex data and turns packet encryption off.
		deviceId = "";
		clearDataHex();
	}
	
	String getDeviceId() {
		return deviceId;
	}
	
	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	void clearDataHex() {
		dataHex = "";
		// The encryption settings are static on DataPacket, so they apply to every packet and not
		// just this instance.
		DataPacket.encryptEnabled = false;
		DataPacket.encryptionKey = null;
	}
	
	String getDataHex() {
		return dataHex;
	}
	
	void setDataHex(String hex) {
		this.dataHex = hex;
		// Encryption is switched on and keyed from the hex string whenever hex data is set.
		DataPacket.encryptEnabled = true;
		DataPacket.encryptionKey = HexUtil.toBytes(dataHex);
	}
	
	void setLinkType(ConnectionType linkType) {
		BBDeviceController.connectionMode = linkType;
	}
	
	ConnectionType getLinkType() {
		return connectionMode;
	}
	
	void setConnectionState(ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}
	
	ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Any DataPacket clears the secure flag and ackPending before it is sent.
	 */
	boolean sendCommand(BaseCommand dp) {
		if (dp instanceof DataPacket) {
			isSecureConnection = false;
			ackPending = false;
		}
		
		if (connectionMode == ConnectionType.AUDIO) {
			return audioLink.send(dp);
		} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
			return bluetoothController.send(dp);
		}
		
		// SERIAL, USB and NONE end here. The call returns true, so callers that check the result
		// do not also report DEVICE_BUSY.
		onError(Error.COMM_LINK_UNINITIALIZED, "");
		return true;
	}
	
	void sendByteCommand(byte command) {
		// Status 0x00 marks a plain command. sendCancelCommand sends the same command with status
		// 0xF2.
		CommandResponse dp = new CommandResponse(command, (byte) 0x00);
		sendCommand(dp);
	}

	void sendCancelCommand(byte command) {
		CommandResponse dp = new CommandResponse(command, (byte) 0xF2);
		sendCommand(dp);
	}

	/**
	 * ackPending is cleared on every response. While a secure connection is flagged, responses are
	 * dropped before any callback runs.
	 */
	void handleResponse(CommandResponse dp) {
		ackPending = false;
		
		if (isSecureConnection) {
			return;
		}
		
		// For 0xF0 and 0xF2, the audio link resends the pending command and the Bluetooth link is
		// only notified. Neither is given the response through onResponse.
		if (dp.getStatus() == (byte) 0xF0 || dp.getStatus() == (byte) 0xF2) {
			ackPending = true;
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.resendPending(dp.getCommand());
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.notifyResponseReceived();
			}
		}
		// Rejected command: only handled when it answers the pending command
		else if (dp.getStatus() == (byte) 0xF1) {
			if (connectionMode == ConnectionType.AUDIO) {
				if (audioLink.getPendingCode() == dp.getCommand()) {
					if (dp.getCommand() == (byte) 0x7E) {		// cmd cancel check card
						onReturnCancelCheckCardResult(false);
					} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
					
					audioLink.onResponse(dp);
				}
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				if (bluetoothController.getPendingCode() == dp.getCommand()) {
					if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
						onReturnCancelCheckCardResult(false);
					} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
						if (amountInputEnabled) {
							onReturnEnableInputAmountResult(false);
						} else {
							onReturnDisableInputAmountResult(false);
						}
					} else if (dp.getCommand() == 0x50) {
						if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
							sendByteCommand(BluetoothManager.RESET_CODE);
						} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
							sendCancelCommand(BluetoothManager.RESET_CODE);
						}
					} else {
						onError(Error.CMD_NOT_AVAILABLE, "");
					}
			
					bluetoothController.onResponse(dp);
				}
			}
		}
		else if (dp.getStatus() == (byte) 0xF3) {
			onError(Error.TIMEOUT, "");
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		}
		else if (dp.getStatus() == (byte) 0xF4) {}
		else if (dp.getStatus() == (byte) 0xF5) {
			// 0xF5 counts as success: the result callbacks fire, and a 0x68 reply sends the next
			// chunk. It then also reports a low battery.
			if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
				onReturnCancelCheckCardResult(true);
			} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (dp.getCommand() == 0x68) {		// chunked upload command
				sendNextUpdateChunk();
			}

			onBatteryLow(BatteryStatus.LOW);
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		}
		else if (dp.getStatus() == (byte) 0xF6) {
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			} 
		} else if (dp.getStatus() == (byte) 0xF7) {
			onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			} 
		} else if (dp.getStatus() == (byte) 0xF8) {
			// 0xF8 and 0xF9 both report INVALID_SESSION.
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		} else if (dp.getStatus() == (byte) 0xF9) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
		} else {
			// Plain success forwards the response to the link before the result callbacks. In the
			// 0xF5 branch the callbacks come first.
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.onResponse(dp);
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.onResponse(dp);
			}
			if (dp.getCommand() == (byte) 0x7E) {			// cmd cancel check card
				onReturnCancelCheckCardResult(true);
			} else if (dp.getCommand() == 0x5C) {		// cmd enable/disable amount input
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (dp.getCommand() == 0x68) {		// chunked upload command
				sendNextUpdateChunk();
			}
		}
	}
	
	void resetTransactionData() {
		amountValue = "0";
		cashbackAmount = "0";
		transactionType = null;
		currencyCode = "";
	}
	
	void sendTransactionRequest() {
		
		String amount = amountValue;
		String cashbackAmount = BBDeviceController.cashbackAmount;
		String currencyCode = BBDeviceController.currencyCode;
		TransactionType transactionType = BBDeviceController.transactionType;
		
		// Currencies missing from codeTypes use 2 decimal places.
		int precision = 2;
		if (codeTypes.containsKey(currencyCode)) {
			precision = codeTypes.get(currencyCode);
		}

		String intDigits = "";
		String decimalDigits = "";
		int dotPosition = amount.indexOf(".");
		if (dotPosition != -1) {
			intDigits = amount.substring(0, dotPosition);
			decimalDigits = amount.substring(dotPosition + 1);
		} else {
			intDigits = amount;
			decimalDigits = "";
		}
		
		// Amounts are sent as 12 BCD digits, the last ones being the currency's decimals
		while (intDigits.length() < 12 - (precision)) {
			intDigits = "0" + intDigits;
		}

		while (decimalDigits.length() < precision) {
			decimalDigits = decimalDigits + "0";
		}

		byte[] amountBytes = HexUtil.hexToBytes(intDigits + decimalDigits);

		intDigits = "";
		decimalDigits = "";
		dotPosition = cashbackAmount.indexOf(".");
		if (dotPosition != -1) {
			intDigits = cashbackAmount.substring(0, dotPosition);
			decimalDigits = cashbackAmount.substring(dotPosition + 1);
		} else {
			intDigits = cashbackAmount;
			decimalDigits = "";
		}
		
		while (intDigits.length() < 12 - (precision)) {
			intDigits = "0" + intDigits;
		}

		while (decimalDigits.length() < precision) {
			decimalDigits = decimalDigits + "0";
		}

		byte[] cashbackAmountBytes = HexUtil.hexToBytes(intDigits + decimalDigits);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The currency code is checked only after both amounts are built. On failure nothing is
		// sent and the stored transaction data is kept.
		if (!BluetoothUtil.isValidHex(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);

		// Each type writes amount, cashback, currency code and then its own type byte.
		if (transactionType == TransactionType.GOODS) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// An inquiry sends two all-zero 6-byte amounts in place of the stored amounts.
			byte[] bytes6 = new byte[]{0,0,0,0,0,0};
			baos.write(bytes6, 0, bytes6.length);
			baos.write(bytes6, 0, bytes6.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x14);
		} else if (transactionType == TransactionType.CASH) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x17);
		} else if (transactionType == TransactionType.VOID) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5A);
		} else if (transactionType == TransactionType.REVERSAL) {
			baos.write(amountBytes, 0, amountBytes.length);
			baos.write(cashbackAmountBytes, 0, cashbackAmountBytes.length);
			baos.write(currencyCodeBytes, 0, currencyCodeBytes.length);
			baos.write(0x5B);
		}

		// Optional trailer: a precision byte, a character count byte, then the bytes for each
		// currency character in order.
		if (BBDeviceController.currencyCharsEnabled && BBDeviceController.currencyCharacters != null) {
			baos.write((byte) precision);
			baos.write((byte) BBDeviceController.currencyCharacters.length);
			for (int i = 0; i < BBDeviceController.currencyCharacters.length; i++) {
				byte[] characterBytes = CurrencyCharacterTable.bytesByCharacter.get(BBDeviceController.currencyCharacters[i]);
				baos.write(characterBytes, 0, characterBytes.length);
			}
		}

		DataPacket dp = new DataPacket((byte) 0x04, baos.toByteArray());
		sendCommand(dp);
	
		// The stored values are used by one request only and then reset to their defaults.
		amountRequested = false;
		BBDeviceController.this.resetTransactionData();
	}

	void sendNextEncryptDataChunk() {
		final int chunkSize;
		// Bluetooth 4 uses 80-byte chunks, other links 240. For 500 bytes at 240 that is chunks of
		// 240, 240 and 20, with a total of ceil(500/240) = 3.
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			chunkSize = 80;
		} else {
			chunkSize = 240;
		}

		int length = 0;
		if (chunkIndex * chunkSize + chunkSize > encryptionData.length) {
			length = encryptionData.length - chunkIndex * chunkSize;
		} else {
			length = chunkSize;
		}

		// Zero or less means every chunk has already been sent.
		if (length <= 0) {
			return;
		}

		final int finalLength = length;
		final byte[] chunk = new byte[length];
		System.arraycopy(encryptionData, chunkIndex * chunkSize, chunk, 0, length);

		// The command buffer is flushed before the thread starts. In sendNextUpdateChunk the flush
		// happens inside the thread.
		commandBuffer.clear();

		new Thread(new Runnable() {

			@Override
			public void run() {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				baos.write(commandPrefix);
				// The header is prefix, total chunk count, then the 1-based index of this chunk.
				// Each is written as one byte, so only the low 8 bits are kept.
				baos.write((int) Math.ceil(encryptionData.length / ((double) chunkSize)));
				// chunkIndex moves forward only when the worker thread runs. A call made before
				// that copies the same slice again.
				baos.write(++chunkIndex);
				baos.write(chunk, 0, finalLength);

				DataPacket packet = new DataPacket((byte) 0x42, baos.toByteArray());
				boolean result = sendCommand(packet);
				if (!result) {
					BBDeviceController.this.onError(Error.DEVICE_BUSY, "");
				}
			}

		}).start();
	}

	void sendNextUpdateChunk() {
		int length = 0;
		if (chunkIndex * 240 + 240 > capkData.length) {
			length = capkData.length - chunkIndex * 240;
		} else {
			length = 240;
		}
		
		if (length <= 0) {
			return;
		}
		
		final int finalLength = length;
		final byte[] chunk = new byte[length];
		System.arraycopy(capkData, chunkIndex * 240, chunk, 0, length);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				// connect sets bleConnected for every link type. After a connect, chunked updates
				// are refused with CMD_NOT_AVAILABLE.
				if (bleConnected) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				baos.write(commandPrefix);
				// Same header layout as the firmware chunks, with the chunk size fixed at 240.
				baos.write((int) Math.ceil(capkData.length / 240.0));
				baos.write(++chunkIndex);
				baos.write(chunk, 0, finalLength);
				
				commandBuffer.clear();
				DataPacket packet = new DataPacket((byte) 0x68, baos.toByteArray());
				
				boolean result = sendCommand(packet);
				if (!result) {
					BBDeviceController.this.onError(Error.DEVICE_BUSY, "");
				}
			}
			
		}).start();
	}
	
	void sendMessage(DataPacket dp) {
		// Messages are dropped while a secure connection is flagged.
		if (isSecureConnection) {
			return;
		}
		
		// Unless this answers the pending command with a nonzero status, the audio link is reset
		// or the Bluetooth link is marked busy before queuing.
		if (commandBuffer.getPendingCode() != dp.getCommand() || dp.getStatus() == 0) {
			if (connectionMode == ConnectionType.AUDIO) {
				audioLink.reset();
			} else if (connectionMode == ConnectionType.BLUETOOTH_2 || connectionMode == ConnectionType.BLUETOOTH_4) {
				bluetoothController.notifyBusy();
			}
		}
		
		commandBuffer.enqueue(dp);
	}

	// Compares two byte arrays as unsigned values
	static int compareBytes(byte[] b1, byte[] b2) {
		// A null first array sorts lowest. Only b1.length bytes are compared, so b2 must be at
		// least that long. If b1 is a prefix of b2, the result is 0.
		if (b1 == null) {
			return -1;
		}
		for (int i = 0; i < b1.length; i++) {
			// Masking with 0xff makes 0x80 (128) compare above 0x7F (127).
			if ((b1[i] & 0xff) > (b2[i] & 0xff)) {
				return 1;
			} else if ((b1[i] & 0xff) < (b2[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	void releaseResources() {

	}
	
	void notifyBTScanResults(final List<BluetoothDevice> foundDevices) {
		DebugLog.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + BluetoothUtil.describeDevices(foundDevices));
		// Listener callbacks are delivered on the main thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}

		});
	}
	static boolean globalFlag = false;
    
    private static boolean isListening = false;

	/**
	 * Section : BluetoothBroadcastReceiver
	 * **/

	private static AudioDetectionReceiver bluetoothReceiver;

	void connectBluetooth(BluetoothDevice bluetoothDevice) {
		// A link just up is handed to the bridge first; the bridge's own connected event comes back
		// here once commands and answers go through it.
		if (!bleConnected) {
			connect();
			return;
		}
		// Only BLE links record the status code and flag. A positive value in either marks the
		// session flagged, which the awaiting path of onReturnDeviceInfo clears.
		if (bleConnected) {
			btSession.setStatusCode(getConnectionStatusCode());
			btSession.setStatusFlag(getConnectionStatusFlag());
			if (btSession.getStatusCode() > 0 || btSession.getStatusFlag() > 0) {
				btSession.setFlagged(true);
			}
		}

		// While a device check is pending, the connected callback is deferred. The device is held,
		// and the info request runs 500 ms later on the main looper; onReturnDeviceInfo then
		// reports the connection or disconnects.
		if (btSession.isAwaitingDevice()) {
			btSession.setPendingDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoLegacy();
				}
			}, 500);
		} else {
			notifyBTConnectedV2(bluetoothDevice, true);
		}
	}

	/**
	 * OTA is told before the state becomes CONNECTED. btSession is reset only when
	 * clearSoftwareUpdate is true.
	 */
	private void markConnected(String otaMessage, boolean clearSoftwareUpdate) {
		forwardToOta(true, otaMessage);
		setConnectionState(ConnectionState.CONNECTED);
		clearDeviceId();
		commandState.reset();
		if (clearSoftwareUpdate) {
			btSession.reset();
		}
		toSPoCFunctionRandom1Min();
	}

	void notifyBTConnectedV2(final BluetoothDevice bluetoothDevice, boolean clearSoftwareUpdate) {
		DebugLog.info("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : "
						+ bluetoothDevice);
		markConnected("Bluetooth connected", clearSoftwareUpdate);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		if (bleConnected && btSession.getStatusCode() <= 0 && btSession.getStatusFlag() > 0) {
			
		}
	}

	/**
	 * With stopCommand false, only the link fields are cleared, and the caller then does the OTA
	 * notice, session reset and toSPoCFunctionRandom1Min itself. Serial and USB pass true.
	 */
	private void markIdle(String otaMessage, boolean stopCommand) {
		bleConnected = false;
		setLinkType(ConnectionType.NONE);
		resetTransactionData();
		setConnectionState(ConnectionState.IDLE);
		clearDeviceId();
		commandState.reset();
		if (stopCommand) {
			forwardToOta(true, otaMessage);
			btSession.reset();
			toSPoCFunctionRandom1Min();
		}
	}

	void notifyBTDisconnected() {
		if (!btSession.isStartFailed()) {
			DebugLog.info("[BBDeviceController] [onBTDisconnected] (2)");
		}
		// A drop that the reader starts lets go of the link's bridge too, as the app's own disconnect does.
		disconnect();
		// With false, markIdle leaves btSession untouched, so the start-failure flag and message
		// can still be read below; both are read before reset() clears them.
		markIdle("", false);
		if (btSession.isStartFailed()) {
			String detail = btSession.getFailureMessage();
			btSession.reset();
			handleError(Error.FAIL_TO_START_BT, detail, false);
		} else {
			forwardToOta(true, "Bluetooth disconnected");
			btSession.reset();
			toSPoCFunctionRandom1Min();
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	void notifyBTScanStopped() {
		DebugLog.info("[BBDeviceController] [onBTScanStopped] (2)");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	void notifyBTScanTimeout() {
		DebugLog.info("[BBDeviceController] [onBTScanTimeout] (2)");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	void notifyBTScanResults2(final List<BluetoothDevice> foundDevices) {
		DebugLog.info("[BBDeviceController] [onBTReturnScanResults] (4) foundDevices : "
						+ BluetoothUtil.describeDevices(foundDevices));
		handler.post(new Runnable() {
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	void reconnectBluetooth(BluetoothDevice bluetoothDevice) {
		if (!bleConnected) {
			connect();
			return;
		}
		if (bleConnected) {
			btSession.setStatusCode(getConnectionStatusCode());
			btSession.setStatusFlag(getConnectionStatusFlag());
			if (btSession.getStatusCode() > 0 || btSession.getStatusFlag() > 0) {
				btSession.setFlagged(true);
			}
		}

		if (btSession.isAwaitingDevice()) {
			btSession.setPendingDevice(bluetoothDevice);
			handler.postDelayed(new Runnable() {
				public void run() {
					requestDeviceInfoLegacy();
				}
			}, 500);
		} else {
			notifyBTConnectedV4(bluetoothDevice, true);
		}
	}

	void notifyBTConnectedV4(final BluetoothDevice bluetoothDevice, boolean clearSoftwareUpdate) {
		DebugLog.info("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : "
						+ bluetoothDevice);
		markConnected("Bluetooth connected", clearSoftwareUpdate);
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
		if (bleConnected && btSession.getStatusCode() <= 0 && btSession.getStatusFlag() > 0) {
			
		}
	}

	void notifyBTDisconnectedV4() {
		if (!btSession.isStartFailed()) {
			DebugLog.info("[BBDeviceController] [onBTDisconnected] (4)");
		}
		disconnect();
		markIdle("", false);
		if (btSession.isStartFailed()) {
			String detail = btSession.getFailureMessage();
			btSession.reset();
			handleError(Error.FAIL_TO_START_BT, detail, false);
		} else {
			forwardToOta(true, "Bluetooth disconnected");
			btSession.reset();
			toSPoCFunctionRandom1Min();
			handler.post(new Runnable() {
				public void run() {
					listener.onBTDisconnected();
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	void notifyPairingError() {
		// Connection state is cleared before the error is reported. A pairingError matching none
		// of these branches, null included, reports nothing but still resets btLeSession.
		markIdle("", false);

		if (btLeSession.pairingError == BtLeSession.PairingError.PASSKEY_INCORRECT) {
			onError(Error.PAIRING_ERROR_INCORRECT_PASSKEY, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION) {
			onError(Error.BLE_SECURE_CONNECTION_NOT_SUPPORTED, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.CRC) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.INCORRECT_LENGTH) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY) {
			onError(Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.UNKNOWN) {
			onError(Error.FAIL_TO_START_BT, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.PASSKEY_TIMEOUT) {
			onError(Error.PAIRING_ERROR, btLeSession.getErrorMessage());
		} else if (btLeSession.pairingError == BtLeSession.PairingError.OTHER_ERROR_FROM_FW) {
			onError(Error.PAIRING_ERROR, btLeSession.getErrorMessage());
		}

		// Reset comes after the branches because each of them reads getErrorMessage() from the
		// session.
		btLeSession.reset();
	}

	void postEmptyTask() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void postEmptyTaskSecond() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	void onBTRequestPairing() {
		DebugLog.info("[BBDeviceController] [onBTRequestPairing]");
		handler.post(new Runnable() {
			public void run() {
				listener.onBTRequestPairing();
			}
		});
	}

	void onSerialConnected() {
		DebugLog.info("[BBDeviceController] [onSerialConnected]");
		markConnected("Serial connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	void onSerialDisconnected() {
		DebugLog.info("[BBDeviceController] [onSerialDisconnected]");
		markIdle("Serial disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	void onUsbConnected() {
		DebugLog.info("[BBDeviceController] [onUsbConnected]");
		markConnected("USB connected", false);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	void onUsbDisconnected() {
		DebugLog.info("[BBDeviceController] [onUsbDisconnected]");
		markIdle("USB disconnected", true);
		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	/**
	 * Section : Response
	 * **/

	void notifyCheckCardResult(CheckCardResult cardStatus) {
		DebugLog.info("[BBDeviceController] [onReturnCheckCardResult] cardStatus : "
				+ cardStatus);
		// commandState is reset here and again in onReturnCheckCardResult. decodeData is passed as
		// null for this status-only form.
		commandState.reset();
		onReturnCheckCardResult(cardStatus, null);
	}

	void onReturnCheckCardResult(final CheckCardResult cardStatus,
			final Hashtable<String, String> decodeData) {
		DebugLog.info("[BBDeviceController] [onReturnCheckCardResult] cardStatus : "
				+ cardStatus + ", decodeData : " + decodeData);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				// INSERTED_CARD and MSR results reach the listener 100 ms later. The sleep runs on
				// the main looper thread, so other posted callbacks wait behind it. Interruption
				// is ignored.
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	void onReturnCancelCheckCardResult(final boolean isSuccess) {
		DebugLog.info("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : "
				+ isSuccess);
		this.commandState.reset();
		// Cancel also drops the pending request, as a transaction result does.
		btSession.clearPendingRequest();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * Works in two modes. While a device check is pending, it verifies identity and finishes the
	 * connect. Otherwise it hands the info to provisioning, the OTA controller or the listener, in
	 * that priority.
	 */
	void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
		this.commandState.reset();
		// bID and serial number are stored before the awaiting check, so the comparison below
		// already uses the values from this table.
		if (deviceInfoTable.containsKey("bID")) {
			btSession.setBid(deviceInfoTable.get("bID"));
		}
		if (deviceInfoTable.containsKey("serialNumber")) {
			btSession.setSerialNumber(deviceInfoTable.get("serialNumber"));
		}
		if (btSession.isAwaitingDevice()) {
			btSession.setDeviceInfo(deviceInfoTable);
			this.btSession.setFlagged(false);
			String storedBid = btSession.getBid();
			String storedAltBid = btSession.getAltBid();
			String storedSerial = btSession.getSerialNumber();
			// A mismatch needs a non-empty bID that equals neither the alternate bID nor the
			// serial number, and an empty value never counts as a match. bID "A1" with serial "A1"
			// passes; bID "A1", alternate "B2" and serial "C3" fails; an empty bID always passes.
			// All three getters must return non-null, since equalsIgnoreCase is called on each.
			if (!storedBid.equalsIgnoreCase("")
					&& (storedAltBid.equalsIgnoreCase("") || !storedBid
							.equalsIgnoreCase(storedAltBid))
					&& (storedSerial.equalsIgnoreCase("") || !storedBid
							.equalsIgnoreCase(storedSerial))) {
				this.btSession.setMismatch(true);
				this.btSession.setMismatchMessage("Device serial number not match");
				// The state is set to CONNECTED before the disconnect is queued, and no connected
				// callback is sent on this path.
				setConnectionState(ConnectionState.CONNECTED);
				handler.post(new Runnable() {
					public void run() {
						disconnectBTInternal();
					}
				});
			} else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
				// Passing false keeps btSession from being reset in markConnected, so the device
				// info just stored survives into the connected state.
				notifyBTConnectedV2(this.btSession.getConnectMessage(), false);
			} else {
				notifyBTConnectedV4(this.btSession.getConnectMessage(), false);
			}
		} else {
			DebugLog.info("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : "
					+ deviceInfoTable);

			if (this.btSession.needsSpocProvisioning()) {
				// The flag is cleared before provisioning starts so it runs once. The return keeps
				// this table from reaching the OTA controller or the listener.
				this.btSession.setNeedsSpoc(false);
				startSPoCSecureProvisioning();
				return;
			}
			
			if (BBDeviceController.isListening) {
				try {
					// Adds "true" or "false" as a string to the caller's table before the OTA
					// controller gets it. Any Throwable there becomes Error.UNKNOWN with an empty
					// message, and the listener gets no device info.
					deviceInfoTable.put("isNewProtocol",
							BBDeviceController.bleConnected + "");
					BBDeviceOTAController.getInstance(null, null)
							.internalFunction2(deviceInfoTable);
				} catch (Throwable e) {
					onError(Error.UNKNOWN, "");
				}
			} else {
				handler.post(new Runnable() {
					public void run() {
						listener.onReturnDeviceInfo(deviceInfoTable);
					}
				});
			}
		}
	}

	/**
	 * Only logs and resets commandState; no listener callback is posted for transaction logs.
	 */
	void notifyEmvTransactionLog(final String[] transactionLogs) {
		DebugLog.info("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : "
						+ transactionLogs);
		this.commandState.reset();
	}

	/**
	 * Only logs and resets commandState; no listener callback is posted.
	 */
	void notifyEmvLoadLog(final String[] loadLogs) {
		DebugLog.info("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : "
				+ loadLogs);
		this.commandState.reset();
	}

	void notifyTransactionResult(final TransactionResult transResult, final Hashtable<String, String> data) {
		DebugLog.info("[BBDeviceController] [onReturnTransactionResult] transResult : "
						+ transResult + ", data : " + data);
		this.commandState.reset();
		this.btSession.clearPendingRequest();
		toSPoCFunctionRandom3MinAttestation();
		
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(transResult);
			}
		});
	}

	void onReturnBatchData(final String tlvTable) {
		DebugLog.info("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnBatchData(tlvTable);
			}
		});
	}

	void onReturnReversalData(final String tlvTable) {
		DebugLog.info("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnReversalData(tlvTable);
			}
		});
	}

	void onReturnAmountConfirmResult(final boolean isConfirmed) {
		DebugLog.info("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : "
				+ isConfirmed);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				// Delays the confirmation callback by 100 ms on the main thread; any Exception
				// from the sleep is ignored.
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				listener.onReturnAmountConfirmResult(isConfirmed);
			}
		});
	}

	void onReturnPinEntryResult(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {
		DebugLog.info("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : "
				+ pinEntryResult + ", data : " + data);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPinEntryResult(pinEntryResult, data);
			}
		});
	}

	void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
		DebugLog.info("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : "
						+ phoneEntryResult + ", phoneNumber : " + phoneNumber);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
			}
		});
	}

	/**
	 * Only logs and resets commandState; the balance is not passed on to the listener.
	 */
	void notifyEmvCardBalance(boolean isSuccess, String tlv) {
		DebugLog.info("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : "
						+ isSuccess + ",  tlv : " + tlv);
		this.commandState.reset();
	}

	void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		DebugLog.info("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : "
						+ isSuccess + ", tlv : " + tlv);
		// The static emvCardNumberRequested flag decides whether this result goes out as card data
		// or is reduced to a masked card number. This method never changes the flag.
		if (!emvCardNumberRequested) {
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					if (!isSuccess) {
						listener.onReturnEmvCardNumber(false, "");
					} else {
						String maskedPAN = decodeTlv(tlv).get("maskedPAN");
						// A missing maskedPAN tag is reported as failure with an empty number, the
						// same as a failed read.
						if (maskedPAN == null) {
							listener.onReturnEmvCardNumber(false, "");
						} else {
							// Every f or F becomes X, then trailing X are stripped:
							// "476173FFFFFF0119F" becomes "476173XXXXXX0119". A value made only of
							// f characters ends as "" and is still reported as success.
							maskedPAN = maskedPAN.replaceAll("f", "X")
									.replaceAll("F", "X");
							while (maskedPAN.endsWith("X")) {
								maskedPAN = maskedPAN.substring(0,
										maskedPAN.length() - 1);
							}
							listener.onReturnEmvCardNumber(true, maskedPAN);
						}
					}
				}
			});
		}
	}

	void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		DebugLog.info("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : "
				+ cardNumber);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	void onReturnCAPKList(final List<CAPK> capkList) {
		DebugLog.info("[BBDeviceController] [onReturnCAPKList] capkList : "
				+ BluetoothUtil.describeCapkList(capkList));
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKList(capkList);
			}
		});
	}

	void onReturnCAPKDetail(final CAPK capk) {
		DebugLog.info("[BBDeviceController] [onReturnCAPKDetail] capk : "
				+ BluetoothUtil.describeCapk(capk));

		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnCAPKDetail(capk);
			}
		});
	}

	void onReturnCAPKLocation(final String location) {

		if (this.commandState.getType() == CommandState.CommandType.REMOVE_CAPK) {
			// An empty location ends the removal as failed without writing anything.
			if (location.equalsIgnoreCase("")) {
				onReturnRemoveCAPKResult(false);
			} else {
				// The removal is done by writing this placeholder key at the given location;
				// location is the only field taken from the device.
				final CAPK emptyCapk = new CAPK();
				emptyCapk.location = location;
				emptyCapk.rid = "0000000000";
				emptyCapk.index = "01";
				emptyCapk.exponent = "03";
				emptyCapk.size = "0008";
				emptyCapk.modulus = "00";
				emptyCapk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";

				// Restarting the command as REMOVE_CAPK makes the coming update response route to
				// onReturnRemoveCAPKResult instead of onReturnUpdateCAPKResult.
				this.commandState.start(CommandState.CommandType.REMOVE_CAPK, 1);
				updateCAPKInternal(emptyCapk);
			}

			
		} else {
			DebugLog.info("[BBDeviceController] [onReturnCAPKLocation] location : "
							+ location);
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnCAPKLocation(location);
				}
			});
		}
	}

	void onReturnUpdateCAPKResult(final boolean isSuccess) {
		// During a removal, the update result is the removal result, and the update listener is
		// not called.
		if (this.commandState.getType() == CommandState.CommandType.REMOVE_CAPK) {
			onReturnRemoveCAPKResult(isSuccess);
		} else {
			DebugLog.info("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : "
							+ isSuccess);
			this.commandState.reset();
			handler.post(new Runnable() {
				public void run() {
					listener.onReturnUpdateCAPKResult(isSuccess);
				}
			});
		}
		
	}

	void onReturnRemoveCAPKResult(final boolean isSuccess) {
		DebugLog.info("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : "
				+ isSuccess);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnRemoveCAPKResult(isSuccess);
			}
		});
	}

	void onReturnEmvReportList(final Hashtable<String, String> data) {
		DebugLog.info("[BBDeviceController] [onReturnEmvReportList] data : "
				+ data);
		this.commandState.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnEmvReportList(data);
			}
		});
	}

	/**
	 * -1 until onRequestSelectApplication records the size of the offered list.
	 */
	private static int appCount = -1;

	/**
	 * The parameters are final so the posted runnable can hand them to the listener after this
	 * method returns.
	 */
	void onReturnEmvReport(final String emvReport) {

		DebugLog.debug("[BBDeviceController] [onReturnEmvReport] tlv : "+ emvReport);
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

		DebugLog.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : "+ checkCardResult+ ", cardNumber : "+ cardNumber);
		commandState.reset();
	}

	public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {

		DebugLog.debug("[BBDeviceController] [onReturnEncryptPinResult] data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> encData) {

		DebugLog.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : "+ encData);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEncryptDataResult(isSuccess, encData);
			}
		});
	}

	void onReturnInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> result) {

		DebugLog.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : "+ isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnInjectSessionKeyResult(isSuccess, result);
			}
		});
	}

	void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> encryptedData) {
		DebugLog.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : "+ encryptedData);
		commandState.reset();
	}

	void onReturnViposExchangeApduResult(final String encryptedData) {

		DebugLog.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : "+ encryptedData);
		commandState.reset();
	}

	void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {

		DebugLog.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : "+ isSuccess+ ", ksn : "+ ksn+ ", atr : "+ atr+ ", atrLength : "+ atrLength);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	void onReturnPowerOffIccResult(final boolean isSuccess) {

		DebugLog.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : "+ isSuccess);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	void onReturnApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {

		DebugLog.debug("[BBDeviceController] [onReturnApduResult] isSuccess : "+ isSuccess+ ", data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnApduResult(isSuccess, data);
			}
		});
	}

	void onReturnPrintResult(final PrintResult printResult) {

		DebugLog.debug("[BBDeviceController] [onReturnPrintResult] printResult : "+ printResult);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnPrintResult(printResult);
			}
		});
	}

	void onReturnAmount(final Hashtable<String, String> amountData) {

		DebugLog.debug("[BBDeviceController] [onReturnAmount] data : "+ amountData);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAmount(amountData);
			}
		});
	}

	void onReturnUpdateAIDResult(final Hashtable<String, TerminalSettingStatus> statusList) {

		DebugLog.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + statusList);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateAIDResult(statusList);
			}
		});
	}

	void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> result) {

		DebugLog.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateGprsSettingsResult(isSuccess, result);
			}
		});
	}

	void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus status) {

		DebugLog.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateTerminalSettingResult(status);
			}
		});
	}

	void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> result) {

		DebugLog.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnUpdateWiFiSettingsResult(isSuccess, result);
			}
		});
	}

	void onReturnReadAIDResult(final Hashtable<String, Object> result) {

		DebugLog.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadAIDResult(result);
			}
		});
	}

	void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> result) {

		DebugLog.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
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
		if(commandState.getType()==CommandState.CommandType.READ_TERMINAL_SETTING){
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

		DebugLog.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadTerminalSettingResult(result);
			}
		});
	}

	void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> result) {

		DebugLog.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnReadWiFiSettingsResult(isSuccess, result);
			}
		});
	}

	void onDeviceDisplayingPrompt() {
		DebugLog.debug("[BBDeviceController] [onDeviceDisplayingPrompt]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDeviceDisplayingPrompt();
			}
		});
	}

	void onRequestKeypadResponse() {
		DebugLog.debug("[BBDeviceController] [onRequestKeypadResponse]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestKeypadResponse();
			}
		});
	}

	void onReturnDisplayPromptResult(final DisplayPromptResult promptResult) {
		DebugLog.debug("[BBDeviceController] [onReturnDisplayPromptResult] result : " + promptResult);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisplayPromptResult(promptResult);
			}
		});
	}

	void onReturnFunctionKey(final FunctionKey functionKey) {
		DebugLog.debug("[BBDeviceController] [onReturnFunctionKey] funcKey : " + functionKey);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnFunctionKey(functionKey);
			}
		});
	}

	void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
		DebugLog.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableAccountSelectionResult(isSuccess);
			}
		});
	}

	void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
		DebugLog.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableAccountSelectionResult(isSuccess);
			}
		});
	}

	void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
		DebugLog.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
			}
		});
	}

	void onReturnEnableInputAmountResult(final boolean isSuccess) {
		DebugLog.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnEnableInputAmountResult(isSuccess);
			}
		});
	}

	void onReturnDisableInputAmountResult(final boolean isSuccess) {
		DebugLog.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnDisableInputAmountResult(isSuccess);
			}
		});
	}

	void onPrintDataCancelled() {
		DebugLog.debug("[BBDeviceController] [onPrintDataCancelled]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataCancelled();
			}
		});
	}

	void onPrintDataEnd() {
		DebugLog.debug("[BBDeviceController] [onPrintDataEnd]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrintDataEnd();
			}
		});
	}

	void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {

		DebugLog.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : "+ isSuccess+ ", data : "+ data);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Secure results are only delivered when the listener also implements
				// CallbackHandler. With any other listener they are dropped
				// without notice.
				if(listener instanceof CallbackHandler){
					((CallbackHandler) listener).onReturnKeyExchangeResult(isSuccess, data);
				}
			}
		});
	}

	void onRequestPanConfirm() {

		DebugLog.debug("[BBDeviceController] [onRequestPanConfirm]");
		commandState.reset();
	}

	void onReturnPanConfirmResult(boolean isConfirm) {

		DebugLog.debug("[BBDeviceController] [onReturnPanConfirmResult]");
		commandState.reset();
	}

	void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> result) {

		DebugLog.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : "+ isSuccess+ ", data : "+ result);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(listener instanceof CallbackHandler){
					((CallbackHandler) listener).onReturnInjectMasterKeyResult(isSuccess, result);
				}
			}
		});
	}

	void onReturnIntegrityCheckResult(final boolean isAuthentic) {

		DebugLog.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isAuthentic);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(listener instanceof CallbackHandler){
					((CallbackHandler) listener).onReturnIntegrityCheckResult(isAuthentic);
				}
			}
		});
	}

	void onReturnDisableInjectMasterKey(boolean isSuccess) {

		DebugLog.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		commandState.reset();

	}

	/**
	 * The device asks for the amount. If a transaction type is already stored, the request is
	 * answered directly without consulting the listener.
	 */
	void onRequestSetAmount() {
		DebugLog.debug("[BBDeviceController] [onRequestSetAmount]");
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
		DebugLog.debug("[BBDeviceController] [onRequestSelectApplication] appList : "+ aidList);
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
		DebugLog.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : "+ source);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestPinEntry(source);
			}
		});
	}

	void onRequestCheckServerConnectivity() {
		DebugLog.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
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
		DebugLog.debug("[BBDeviceController] [onRequestOnlineProcess] tlv : "+ tlv);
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
		DebugLog.debug("[BBDeviceController] [onRequestTerminalTime]");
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
		DebugLog.debug("[BBDeviceController] [onRequestDisplayText] displayText : "+ displayText);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayText(displayText);
			}
		});
	}

	void onRequestDisplayAsterisk(final int number) {
		DebugLog.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : "+ number);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayAsterisk(number);
			}
		});
	}

	void onRequestDisplayLEDIndicator(final ContactlessStatus displayLEDIndicator) {
		DebugLog.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + displayLEDIndicator);
		commandState.reset();

		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestDisplayLEDIndicator(displayLEDIndicator);
			}
		});
	}

	void onRequestProduceAudioTone(final ContactlessStatusTone contactlessStatusTone) {
		DebugLog.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + contactlessStatusTone);
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestProduceAudioTone(contactlessStatusTone);
			}
		});
	}

	void onRequestClearDisplay() {
		DebugLog.debug("[BBDeviceController] [onRequestClearDisplay]");
		commandState.reset();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestClearDisplay();
			}
		});
	}

	void onRequestReferProcess(String informationDisplay) {
		DebugLog.debug("[BBDeviceController] [onRequestReferProcess] pan : "+ informationDisplay);
		commandState.reset();
	}

    private static final String LOG_TAG = "[BBDeviceController]";

    /**
     * Called if the app is waiting for the request approval result.
     *
     * @param resultTable
     *            the result table string.
     */
    void onRequestAdviceProcess(final String resultTable) {
        DebugLog.debug(LOG_TAG + " [onRequestAdviceProcess] resultTable : " + resultTable);
        commandState.reset();
    }

    /**
     * Called when the reader requests the final confirmation.
     */
    void onRequestFinalConfirm() {
        DebugLog.debug(LOG_TAG + " [onRequestFinalConfirm]");
        commandState.reset();
        // Called before the listener is notified.
        toSPoCFunctionRandom2MinAttestation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }

        });
    }

    /**
     * Called if the app is waiting for the ID verification result.
     *
     * @param tlv
     *            the tlv string.
     */
    void onRequestVerifyID(final String tlv) {
        DebugLog.debug(LOG_TAG + " [onRequestVerifyID] tlv : " + tlv);
        commandState.reset();
    }

    /**
     * Called when the reader is waiting for a card.
     * 
     * @param checkCardMode
     *            the card mode.
     */
    void onWaitingForCard(final CheckCardMode checkCardMode) {
        DebugLog.debug(LOG_TAG + " [onWaitingForCard] checkCardMode : " + checkCardMode);
        commandState.reset();
        toSPoCFunctionRandom2MinAttestation();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    /**
     * Called when the reader is waiting for a reprint or for the next print.
     */
    void onWaitingReprintOrPrintNext() {
        DebugLog.debug(LOG_TAG + " [onWaitingReprintOrPrintNext]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }

        });
    }

    /**
     * Called when the reader is ready to receive print data.
     * 
     * @param index
     *            the print data index.
     * @param isReprint
     *            indicates if this is a reprint.
     */
    void onRequestPrintData(final int index, final boolean isReprint) {
        DebugLog.debug(LOG_TAG + " [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }

        });
    }

    /**
     * Called when the reader's battery is low.
     * 
     * @param batteryStatus
     *            the battery status of the reader.
     */
    void onBatteryLow(final BatteryStatus batteryStatus) {
        DebugLog.debug(LOG_TAG + " [onBatteryLow] batteryStatus : " + batteryStatus);
        
        // a critically low battery while prefetching device info ends the connection
        if (getConnectionState() == ConnectionState.CONNECTING && btSession.isPrefetchActive()
                && batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            // The state is moved to CONNECTED before the link is stopped, so the stop calls below
            // see a connected link rather than one still connecting.
            setConnectionState(ConnectionState.CONNECTED);
            if (getConnectionMode() == ConnectionMode.BLUETOOTH) {
                btSession.setAborted(true);
                btSession.setErrorMessage("Battery critically low during prefetch device info");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (getConnectionMode() == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (getConnectionMode() == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (getConnectionMode() == ConnectionMode.USB) {
                stopUsb();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }

        });
    }

    /**
     * Only logs; the listener is not told.
     */
    void onBTv2DeviceNotFound() {
        DebugLog.debug(LOG_TAG + " [onBTv2DeviceNotFound]");
    }

    /**
     * Called when an audio device is not detected.
     */
    void onNoAudioDeviceDetected() {
        DebugLog.debug(LOG_TAG + " [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }

        });
    }

    /**
     * Called when the reader responds to the deviceHere call.
     *
     * @param isHere
     *            indicates if the device is present.
     */
    void onDeviceHere(final boolean isHere) {
        DebugLog.debug(LOG_TAG + " [onDeviceHere] isHere : " + isHere);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }

        });
    }

    /**
     * Called when the audio device is plugged in.
     */
    void onAudioDevicePlugged() {
        DebugLog.debug(LOG_TAG + " [onAudioDevicePlugged]");
        // The command state is cleared only when audio is the active link, so a command on a
        // Bluetooth, serial or USB link is left pending.
        if (getConnectionType() == ConnectionType.AUDIO) {
            commandState.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }

        });
    }

    /**
     * Called when the audio device is unplugged.
     */
    void onAudioDeviceUnplugged() {
        DebugLog.debug(LOG_TAG + " [onAudioDeviceUnplugged]");
        // As with plugging in, only an audio link's pending command is cleared.
        if (getConnectionType() == ConnectionType.AUDIO) {
            commandState.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }

        });
    }

    /**
     * Called when the session has been initialized.
     */
    void onSessionInitialized() {
        DebugLog.debug(LOG_TAG + " [onSessionInitialized]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }

        });
    }

    /**
     * Called when the session has failed.
     * 
     * @param sessionError
     *            the specific session error.
     * @param errorMessage
     *            the description of the session error.
     */
    void onSessionError(final SessionError sessionError, final String errorMessage) {
        DebugLog.debug(LOG_TAG + " [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        commandState.reset();
        
        // forward the error to the OTA controller
        if (hasOtaController) {
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                forwardToOta(true, "Session not initialized");
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                forwardToOta(true, "Fimware not supported");
            } else if (sessionError == SessionError.INVALID_SESSION) {
                forwardToOta(true, "Invalid session");
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                forwardToOta(true, "Invalid Vendor Token");
            }
        }

        // Runs for every session error, after any OTA forwarding and before the listener is
        // notified.
        toSPoCFunctionRandom1Min();
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }

        });
    }

    /**
     * Called when an error occurs.
     * 
     * @param errorState
     *            the error state.
     * @param errorMessage
     *            the description of the error.
     */
    void onError(final Error errorState, final String errorMessage) {
        handleError(errorState, errorMessage, false);
    }
    
    /**
     * Shared error path. When skipReset is true, the pending command state is kept for every
     * branch after the first check. onError always passes false.
     */
    void handleError(final Error errorState, final String errorMessage, boolean skipReset) {
        // busy or timeout errors of direct SPoC commands only reset the command state
        if ((commandState.getType() == CommandState.CommandType.SEND_COMMAND_SPOC_DIRECTLY || (errorState == Error.DEVICE_BUSY && errorMessage.indexOf("(send command ID : 0CF5") >= 0))
                && (errorState == Error.DEVICE_BUSY || errorState == Error.TIMEOUT)) {
            commandState.reset();
            pairingHelper.cancelPairing();
            return;
        }
        
        // Callers that want the current command to stay pending pass skipReset as true.
        if (!skipReset) {
            commandState.reset();
        }

        // Errors that arrive while the connection is still prefetching device info end the
        // connection attempt instead of being handled as ordinary command errors.
        if (getConnectionState() == ConnectionState.CONNECTING && btSession.isPrefetchActive()) {

            // forward the error to the OTA controller
            if (hasOtaController) {
                if (errorState == Error.FAIL_TO_START_AUDIO) {
                    forwardToOta(true, "Fail to start audio");
                } else if (errorState == Error.FAIL_TO_START_BT) {
                    forwardToOta(true, "Fail to start bluetooth");
                } else if (errorState == Error.FAIL_TO_START_SERIAL) {
                    forwardToOta(true, "Fail to start serial");
                } else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
                    forwardToOta(true, "Pairing error. Incorrect BLE passkey");
                } else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
                    forwardToOta(true, "Pairing error. Already paired with another device");
                } else if (errorState == Error.NFC_NOT_SUPPORTED) {
                    forwardToOta(true, "NFC not supported");
                } else if (errorState == Error.NFC_PERMISSION_DENIED) {
                    forwardToOta(true, "NFC permission denied");
                } else if (errorState == Error.NFC_DISABLED) {
                    forwardToOta(true, "NFC disabled");
                } else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                    forwardToOta(true, "Current APP is not the default NFC service");
                }
            }
            
            // Setup failures return the controller to IDLE with no link, and they are the only
            // prefetch errors the listener hears about. PAIRING_ERROR is not in this list, unlike
            // the list in the branch below.
            if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                    errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                    errorState == Error.USB_NOT_SUPPORTED ||
                    errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                    errorState == Error.BTV4_NOT_SUPPORTED ||
                    errorState == Error.FAIL_TO_START_AUDIO ||
                    errorState == Error.FAIL_TO_START_BT ||
                    errorState == Error.FAIL_TO_START_SERIAL ||
                    errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY ||
                    errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE ||
                    errorState == Error.NFC_NOT_SUPPORTED ||
                    errorState == Error.NFC_PERMISSION_DENIED ||
                    errorState == Error.NFC_DISABLED ||
                    errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                setConnectionState(ConnectionState.IDLE);
                setLinkType(ConnectionType.NONE);
                btSession.reset();
                DebugLog.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(errorState, errorMessage);
                    }
                });
                return;
            }
            
            // Read before the state and link type are changed below.
            ConnectionMode connectionMode = getConnectionMode();

            // Any other error during prefetch stops the link without posting onError to the
            // listener.
            setConnectionState(ConnectionState.IDLE);
            btSession.reset();
            if (connectionMode == ConnectionMode.BLUETOOTH) {
                // For Bluetooth the session is marked aborted with a message, and the state is set
                // back to CONNECTED before the posted disconnect runs.
                btSession.setAborted(true);
                btSession.setErrorMessage("Communication error during prefetch device info");
                setConnectionState(ConnectionState.CONNECTED);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectBTInternal();
                    }
                });
            } else if (connectionMode == ConnectionMode.AUDIO) {
                stopAudio();
            } else if (connectionMode == ConnectionMode.SERIAL) {
                stopSerial();
            } else if (connectionMode == ConnectionMode.USB) {
                stopUsb();
                setLinkType(ConnectionType.NONE);
            }
        } else {
            // The ordinary path cancels the session for every error, clears the link only for
            // setup failures, and always notifies the listener.
            DebugLog.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
            
            // forward the error to the OTA controller
            if (hasOtaController) {
                // Each mapped error reaches the OTA controller with its own text.
                // CMD_NOT_AVAILABLE is reported as the device not supporting OTA. Errors not
                // listed are not forwarded.
                if (errorState == Error.COMM_ERROR) {
                    forwardToOta(true, "Communication error");
                } else if (errorState == Error.CRC_ERROR) {
                    forwardToOta(true, "CRC error");
                } else if (errorState == Error.DEVICE_BUSY) {
                    forwardToOta(true, "Device busy");
                } else if (errorState == Error.INPUT_INVALID) {
                    forwardToOta(true, "Input invalid");
                } else if (errorState == Error.UNKNOWN) {
                    forwardToOta(true, "Unknown");
                } else if (errorState == Error.CMD_NOT_AVAILABLE) {
                    forwardToOta(true, "Device cannot support OTA");
                } else if (errorState == Error.TIMEOUT) {
                    forwardToOta(true, "Device timeout");
                } else if (errorState == Error.FAIL_TO_START_AUDIO) {
                    forwardToOta(true, "Fail to start audio");
                } else if (errorState == Error.FAIL_TO_START_BT) {
                    forwardToOta(true, "Fail to start bluetooth");
                } else if (errorState == Error.FAIL_TO_START_SERIAL) {
                    forwardToOta(true, "Fail to start serial");
                } else if (errorState == Error.PAIRING_ERROR) {
                    forwardToOta(true, "Pairing error");
                } else if (errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY) {
                    forwardToOta(true, "Pairing error. Incorrect BLE passkey");
                } else if (errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE) {
                    forwardToOta(true, "Pairing error. Already paired with another device");
                } else if (errorState == Error.NFC_NOT_SUPPORTED) {
                    forwardToOta(true, "NFC not supported");
                } else if (errorState == Error.NFC_PERMISSION_DENIED) {
                    forwardToOta(true, "NFC permission denied");
                } else if (errorState == Error.NFC_DISABLED) {
                    forwardToOta(true, "NFC disabled");
                } else if (errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                    forwardToOta(true, "Current APP is not the default NFC service");
                }
            }

            btSession.cancelSession();

            // Setup failures leave the controller idle with no link type; other errors keep the
            // connection state as it is.
            if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                    errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                    errorState == Error.USB_NOT_SUPPORTED ||
                    errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                    errorState == Error.BTV4_NOT_SUPPORTED ||
                    errorState == Error.FAIL_TO_START_AUDIO ||
                    errorState == Error.FAIL_TO_START_BT ||
                    errorState == Error.FAIL_TO_START_SERIAL ||
                    errorState == Error.PAIRING_ERROR || 
                    errorState == Error.PAIRING_ERROR_INCORRECT_PASSKEY ||
                    errorState == Error.PAIRING_ERROR_ALREADY_PAIRED_WITH_ANOTHER_DEVICE ||
                    errorState == Error.NFC_NOT_SUPPORTED ||
                    errorState == Error.NFC_PERMISSION_DENIED ||
                    errorState == Error.NFC_DISABLED ||
                    errorState == Error.CURRENT_APP_IS_NOT_THE_DEFAULT_NFC_SERVICE) {
                setConnectionState(ConnectionState.IDLE);
                setLinkType(ConnectionType.NONE);
                btSession.reset();
            }
            
            // Only these three errors trigger this call before the listener is notified.
            if (errorState == Error.COMM_LINK_UNINITIALIZED || errorState == Error.PCI_ERROR || errorState == Error.TAMPER) {
                toSPoCFunctionRandom1Min();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorState, errorMessage);
                }

            });
        }
    }

    /**
     * Reports straight to the listener. It does not reset the command state, forward to OTA or
     * touch the session.
     */
    void reportError(final Error errorState, final String errorMessage) {
        DebugLog.debug(LOG_TAG + " [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorState, errorMessage);
            }

        });
    }

    /**
     * Called when the audio auto config progress updates.
     * 
     * @param percentage
     *            the current auto config progress.
     */
    void onAudioAutoConfigProgressUpdate(final double percentage) {
        DebugLog.debug(LOG_TAG + " [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }

        });
    }

    /**
     * Called when the audio auto config completes.
     * 
     * @param isDefaultSettings
     *            whether these are the default settings.
     * @param autoConfigSettings
     *            the auto config settings.
     */
    void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        DebugLog.debug(LOG_TAG + " [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }

        });
    }

    /**
     * Called when the audio auto config aborts.
     * @param autoConfigError 
     *            the error associated with the failed audio auto config.
     */
    void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        DebugLog.debug(LOG_TAG + " [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }

        });
    }

    /**
     * clearPendingCommand, abortPendingCommand and resetPendingCommand all do the same reset.
     */
    void clearPendingCommand() {
        commandState.reset();
    }

    void abortPendingCommand() {
        commandState.reset();
    }

    /**
     * Called when the device is about to turn off.
     */
    void onPowerDown() {
        DebugLog.debug(LOG_TAG + " [onPowerDown]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }

        });
    }

    /**
     * Called when the device power button is pressed
     */
    void onPowerButtonPressed() {
        DebugLog.debug(LOG_TAG + " [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }

        });
    }

    /**
     * Called when the device is reset.
     */
    void onDeviceReset() {
        DebugLog.debug(LOG_TAG + " [onDeviceReset]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }

        });
    }

    /**
     * Called when the device is about to enter standby mode.
     */
    void onEnterStandbyMode() {
        DebugLog.debug(LOG_TAG + " [onEnterStandbyMode]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }

        });
    }

    /**
     * Called when the app needs to disconnect with the reader.
     */
    void onRequestDisconnect() {
        DebugLog.debug(LOG_TAG + " [onRequestDisconnect]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The link type is read when the posted task runs on the main thread, not when the
                // request arrives. Both Bluetooth variants use the same disconnect, and NONE does
                // nothing.
                if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionType() == ConnectionType.AUDIO) {
                    stopAudio();
                } else if (getConnectionType() == ConnectionType.SERIAL) {
                    stopSerial();
                } else if (getConnectionType() == ConnectionType.USB) {
                    stopUsb();
                }
            }

        });
    }

//////////////////////////////////////// NFC ////////////////////////////////////////

    /**
     * Callback to get the result of the NFC data exchange
     * @param isSuccess
     *            indicates if the exchange was successful.
     * @param data
     *            is the exchange data.
     */
    void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        DebugLog.debug(LOG_TAG + " [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, data);
            }

        });
    }

    /**
     * Callback to get the result of the NFC card detection
     * @param nfcDetectCardResult
     *            the result of the card detection.
     * @param data
     *            the return data.
     */
    void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
        DebugLog.debug(LOG_TAG + " [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
            }

        });
    }

    /**
     * Returns the result of the LED control.
     * 
     * @param isSuccess
     *            the success status of the LED control.
     * @param errorMessage
     *            the message of the LED control result.
     */
    void onReturnControlLEDResult(final boolean isSuccess, final String errorMessage) {
        DebugLog.debug(LOG_TAG + " [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMessage);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(isSuccess, errorMessage);
            }

        });
    }

//////////////////////////////////////// VAS ////////////////////////////////////////
    
    /**
     * Returns the result of a VAS request
     * 
     * @param result
     *            the result of the VAS request.
     * @param data
     *            the return data.
     */
    public void onReturnVasResult(final VASResult result, final Hashtable<String, Object> data) {
        DebugLog.debug(LOG_TAG + " [onReturnVasResult] result : " + result + ", data : " + data);
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(result, data);
            }

        });
    }

    /**
     * Called when the app needs to start EMV transaction.
     */
    void onRequestStartEmv() {
        DebugLog.debug(LOG_TAG + " [onRequestStartEmv]");
        commandState.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }

        });
    }

    /**
     * Resets the command state.
     */
    void resetPendingCommand() {
        commandState.reset();
    }

    void requestPhonePinEntry() {
        DebugLog.log("[BBDeviceController] [onRequestPinEntry]");
        // The command state is reset before the callback is queued, so the listener never sees the
        // earlier command as still in progress.
        commandState.reset();
        handler.post(new Runnable() {
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    void onBarcodeReaderConnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderConnected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    void onBarcodeReaderDisconnected() {
        DebugLog.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        handler.post(new Runnable() {
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }

    void onReturnBarcode(final String barcode) {
        DebugLog.log("[BBDeviceController] [onReturnBarcode] barcode : "+barcode);
        // As with PIN entry, the state is reset before the barcode is delivered.
        commandState.reset();
        handler.post(new Runnable() {
            public void run() {
                listener.onReturnBarcode(barcode);
            }
        });
    }

    void postNoOp(String from) {
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }


    /**
     * Returns an instance of the `BBDeviceController` object.
     * @param context the `Context` of your Android application.
     * @param listener the listener to the card reader events.
     * @return an instance of the `BBDeviceController` object.
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        DebugLog.log("[BBDeviceController] [getInstance] context : "+context+", listener : "+listener);
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        } 
        // There is one shared instance. The context is needed and checked only on the first call.
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new BBDeviceController(context, listener);
        }
        else {
            // Later calls ignore the context and replace the listener for all callbacks, because
            // the listener field is static.
            BBDeviceController.listener = listener;
        }

        // The ControllerCallbackAdapter is recreated here after releaseBBDeviceController has cleared it.
        if (audioHelper == null) {
            audioHelper = new ControllerCallbackAdapter(instance);
        }

        return instance;
    }

    /**
     * Releases the underlying controllers and resets the connection type.
     */
    public void releaseBBDeviceController() {
        DebugLog.log("[BBDeviceController] [releaseBBDeviceController]");

        // The instance itself is kept, so a later getInstance call returns the same object with a
        // new ControllerCallbackAdapter.
        if (bluetoothController2 != null) {
            disconnect();
        }
        // the Bluetooth link under the bridge ends too, quietly: a later connect starts a new one
        bluetoothController.disconnect();
        if (audioController != null) {
            if (audioController instanceof AudioController) {
                audioController.release();
            } else {
                audioController.shutdown();
            }
            audioController = null;
        }
        audioHelper = null;
        setLinkType(ConnectionType.NONE);
    }

    /**
     * Requests the configuration details of the device.
     */

    public void getDeviceInfo() {
    	DebugLog.log("[BBDeviceController] [getDeviceInfo]");
    	
    	requestDeviceInfo();
    }
    
    void requestDeviceInfo() {
        // All routed methods use the same order of checks. The audio controller goes first, then a
        // live Bluetooth connection, then the unplugged-audio check. Only after all three does the
        // command get built and sent here.
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getDeviceInfo();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.getDeviceInfo();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }
        
        commandBuffer.clear();
        // Cleared along with the buffer before the device info command is sent.
        isListening = false;
        sendCommand(new DataPacket((byte) 0x08, new byte[] {commandPrefix}));
    }
    
    void requestDeviceInfoLegacy() {
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getDeviceInfo();
            return;
        }
        else if (bleConnected) {
            // This differs from requestDeviceInfo only in this Bluetooth call. The audio and local
            // paths are identical.
            bluetoothController2.getDeviceInfoLegacy();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }
        
        commandBuffer.clear();
        isListening = false;
        sendCommand(new DataPacket((byte) 0x08, new byte[] {commandPrefix}));
    }

    void requestKsn() {
    	DebugLog.log("[BBDeviceController] [getKsn]");
    	
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.getKsn();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.getKsn();
            return;
        }
        
        // The KSN is available only through the audio or Bluetooth controller. Every other case,
        // including unplugged audio, reports CMD_NOT_AVAILABLE.
        onError(Error.CMD_NOT_AVAILABLE, "");
    }

///////////////////////////////////// EMV related methods ////////////////////////////////////////////

    public boolean setAmount(Hashtable<String, Object> data) {
    	// The Bluetooth and audio branches replace the transactionType and currencyCharacters
    	// values in the caller's table with their controller-specific types. The caller's table is
    	// therefore changed.
    	DebugLog.log("[BBDeviceController] [setAmount] data : "+BluetoothUtil.toLogString(data));
        if (getConnectionType() == ConnectionType.AUDIO) {
            if (data.containsKey("transactionType")) {
                BBDeviceController.TransactionType transactionType;
                try {
                    transactionType = (BBDeviceController.TransactionType)data.get("transactionType");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                TransactionType type = DeviceDataConverter.toTransactionTypeValue(transactionType);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                data.put("transactionType", type);
            }
            if (data.containsKey("currencyCharacters")) {
                // The audio controller does not take currency characters.
                data.remove("currencyCharacters");
            }
            
            return audioController.setAmount(data);

        }
        else if (bleConnected) {
            if (data.containsKey("transactionType")) {
                BBDeviceController.TransactionType transactionType;
                try {
                    transactionType = (BBDeviceController.TransactionType)data.get("transactionType");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                DeviceBridge.TransactionTypeInput type = BluetoothUtil.toBluetoothTransactionType(transactionType);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid transactionType");
                    return false;
                }
                data.put("transactionType", type);
            }
            if (data.containsKey("currencyCharacters")) {
                BBDeviceController.CurrencyCharacter []array;
                try {
                    array = (BBDeviceController.CurrencyCharacter [])data.get("currencyCharacters");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                DeviceBridge.CurrencyCharacterInput []currencyCharacterArray = BluetoothUtil.toBluetoothCurrencyCharacters(array);
                if (currencyCharacterArray == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "Invalid currencyCharacters");
                    return false;
                }
                data.put("currencyCharacters", currencyCharacterArray);
            }
            
            return bluetoothController2.setAmount(data);

        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            // No audio device is plugged in. This is reported through the listener, but the method
            // still returns true.
            onNoAudioDeviceDetected();
            return true;
        }
        else {
            String amount = "";
            // A value of the wrong type counts as missing here. The overload below then validates
            // it and reports any error.
            try{ amount = (String)data.get("amount"); } catch (Exception e) { amount = ""; }
    
            String cashbackAmount = "";
            try{ cashbackAmount = (String)data.get("cashbackAmount"); } catch (Exception e) { cashbackAmount = ""; }
    
            String currencyCode = "";
            try{ currencyCode = (String)data.get("currencyCode"); } catch (Exception e) { currencyCode = ""; }
    
            TransactionType transactionType = null;
            try{ transactionType = (TransactionType)data.get("transactionType"); } catch (Exception e) { transactionType = null; }

            CurrencyCharacter []currencyCharacters = null;
            try{ currencyCharacters = (CurrencyCharacter [])data.get("currencyCharacters"); } catch (Exception e) { currencyCharacters = null; }

            return setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        }
    }

    /**
     * Validates and stores an amount for a local connection, or hands it to the audio or Bluetooth
     * controller. On a local connection it returns false after any validation error. It returns
     * true once the values are accepted, even when the follow-up command cannot be sent; that case
     * is reported only through onError(DEVICE_BUSY).
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
    	DebugLog.log("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode
                + ", transactionType : " + transactionType + ", currencyCharacters : " + BluetoothUtil.currencyCharactersToString(currencyCharacters));

        if (getConnectionType() == ConnectionType.AUDIO) {
            return  audioController.setAmountValues(amount, cashbackAmount, currencyCode, DeviceDataConverter.toTransactionTypeValue(transactionType));

        }
        else if (bleConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            
            DeviceBridge.TransactionTypeInput type = BluetoothUtil.toBluetoothTransactionType(transactionType);
            if (type == null) {
                onError(BBDeviceController.Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", type);
            
            if (currencyCharacters != null) {
                DeviceBridge.CurrencyCharacterInput []array = BluetoothUtil.toBluetoothCurrencyCharacters(currencyCharacters);
                data.put("currencyCharacters", array);
            }
            
            return bluetoothController2.setAmount(data);

        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return true;
        }
        else {

            // A missing or empty amount counts as "0". For types that need a positive amount, that
            // then fails the check below.
            if (amount == null || amount.equals("")) {
                amount = "0";
            }
            if (cashbackAmount == null || cashbackAmount.equals("")) {
                cashbackAmount = "0";
            }
            // A decimal comma is accepted, so "12,50" becomes "12.50" before the format check.
            amount = amount.replaceAll(",", ".");
            cashbackAmount = cashbackAmount.replaceAll(",", ".");
            // pad the currency code to four digits so that it converts to two bytes
            while (currencyCode.length() < 4) {
                currencyCode = "0" + currencyCode;
            }
            // Only a code that converts to exactly two bytes is accepted. After padding, "840"
            // becomes "0840", which gives two bytes. A code longer than four characters, or one
            // that is not hex, fails here.
            try {
                byte[] arr = HexUtil.hexToByteArray(currencyCode);
                if (arr.length != 2) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            if (transactionType == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            
            // The lookup uses the padded code, so the keys in codeTypes must also be four
            // characters long. A code that is not in the table is rejected below.
            if (codeTypes.containsKey(currencyCode) == true) {
                int numberOfDecimal = codeTypes.get(currencyCode);
                // When currency characters are given there must be between one and three of them.
                // Null skips this check.
                if (((currencyCharacters != null) && ((currencyCharacters.length < 1) || (currencyCharacters.length > 3)))) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
                
                // at most 12 digits in total, with up to the currency's number of decimals
                String regex = "";
                if (numberOfDecimal > 0) {
                    // Example: with 2 decimals the pattern is \d{1,10}(\.\d{1,2})?. So "1234.56"
                    // and "5" match, while "1.234", ".5" and an 11-digit whole part do not. The
                    // same pattern applies to cashbackAmount, so its default "0" always passes.
                    regex = "\\d{1,"+(12-numberOfDecimal)+"}"+"(\\.\\d{1,"+(numberOfDecimal)+"})?";
                }
                else {
                    regex = "\\d{1,12}";
                }
                if (Pattern.matches(regex, amount) == false) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double amountDouble = Double.parseDouble(amount);
                if (Pattern.matches(regex, cashbackAmount) == false) {
                    onError(Error.INPUT_INVALID_FORMAT, "");
                    return false;
                }
                double cashbackAmountDouble = Double.parseDouble(cashbackAmount);
                
                // These types need a positive amount and no cashback, so "10.00" with cashback "0"
                // passes but "0" fails. CASHBACK needs a positive cashback amount. INQUIRY, VOID
                // and REVERSAL get only the format check.
                if ((transactionType == TransactionType.GOODS) ||
                    (transactionType == TransactionType.SERVICES) ||
                    (transactionType == TransactionType.TRANSFER) ||
                    (transactionType == TransactionType.PAYMENT) ||
                    (transactionType == TransactionType.REFUND) ||
                    (transactionType == TransactionType.CASH)) {
                    if (amountDouble <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                    else if (!(cashbackAmountDouble <= 0)) {
                        onError(Error.CASHBACK_NOT_SUPPORTED, "");
                        return false;
                    }
                }
                else if (transactionType == TransactionType.CASHBACK) {
                    if (cashbackAmountDouble <= 0) {
                        onError(Error.INPUT_INVALID, "");
                        return false;
                    }
                }
                // The parameters shadow the static fields of the same names, so "this." is needed
                // to write the fields. A zero amount such as "0.00" is stored as "0". The fields
                // change only after every check has passed, so they stay as they were when any
                // check fails.
                this.amountValue = (amountDouble == 0 ? "0" : amount);
                this.cashbackAmount = (cashbackAmountDouble == 0 ? "0" : cashbackAmount);
                this.currencyCode = (currencyCode);
                this.transactionType = (transactionType);
                this.currencyCharacters = (currencyCharacters);
            }
            else {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            
            // If the reader has already asked for the amount, the transaction request goes out
            // now. Otherwise the stored values wait for that request, and command 0x7C is sent.
            if (amountRequested == true) {
                sendTransactionRequest();
            }
            else {
                commandBuffer.clear();
                if (sendCommand(new DataPacket((byte) 0x7C, new byte[] {commandPrefix})) == false) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        }
    }
    
    public void cancelSetAmount() {
        DebugLog.log("[BBDeviceController] [cancelSetAmount]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelSetAmount();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.cancelAmountEntry();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        // The stored amount is dropped before the cancel is sent. This happens even when sending
        // fails with DEVICE_BUSY.
        this.amountRequested = false;
        this.amountValue = "0";
        this.cashbackAmount = "0";
        this.currencyCode = "";
        this.transactionType = null;
        
        if (sendCommand(new DataPacket((byte) 0x04, new byte[] {(byte) -12})) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    public void checkCard(Hashtable<String, Object> data) {
    	DebugLog.log("[BBDeviceController] [checkCard] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            // Only the audio branch accepts null data. It fills in the mode, defaulting to
            // SWIPE_OR_INSERT, in the caller's table.
            if (data == null) {
                data = new Hashtable<String, Object>();
            }
            if (data.containsKey("checkCardMode")) {
                BBDeviceController.CheckCardMode checkCardModeParam;
                try {
                    checkCardModeParam = (BBDeviceController.CheckCardMode)data.get("checkCardMode");
                }
                catch (Exception e) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                CheckCardMode type = DeviceDataConverter.toCheckCardModeValue(checkCardModeParam);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", type);
            }
            else {
                data.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
            }
            
            audioController.checkCard(data);
            return;
            
        }
        else if (bleConnected) {
            // Only the listed keys are copied into a new table, so other keys are dropped and the
            // caller's table is left unchanged. The mode defaults to SWIPE_OR_INSERT.
            Hashtable<String, Object> newData = new Hashtable<String, Object>();

            if (data.containsKey("checkCardMode")) {
                CheckCardMode checkCardModeParam;
                try{
                    checkCardModeParam = (CheckCardMode)data.get("checkCardMode");
                }
                catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                DeviceBridge.CheckCardModeInput type = BluetoothUtil.toBluetoothCheckCardMode(checkCardModeParam);
                if (type == null) {
                    onError(BBDeviceController.Error.INPUT_INVALID, "");
                    return;
                }
                newData.put("checkCardMode", type);
            }
            else {
                newData.put("checkCardMode", DeviceBridge.CheckCardModeInput.SWIPE_OR_INSERT);
            }
            
            if (data.containsKey("checkCardTimeout")) {
                newData.put("checkCardTimeout", data.get("checkCardTimeout"));
            }
            if (data.containsKey("orderID")) {
                newData.put("orderID", data.get("orderID"));
            }
            if (data.containsKey("randomNumber")) {
                newData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("encPinKey")) {
                newData.put("encPinKey", data.get("encPinKey"));
            }
            if (data.containsKey("encDataKey")) {
                newData.put("encDataKey", data.get("encDataKey"));
            }
            if (data.containsKey("encMacKey")) {
                newData.put("encMacKey", data.get("encMacKey"));
            }
            if (data.containsKey("amount")) {
                newData.put("amount", data.get("amount"));
            }
            if (data.containsKey("data")) {
                newData.put("data", data.get("data"));
            }
            if (data.containsKey("qrCodeData")) {
                newData.put("qrCodeData", data.get("qrCodeData"));
            }
            
            bluetoothController2.checkCard(newData);
            return;

        }
        else {
            CheckCardMode checkCardMode;
            try{
                // The mode is read before the audio plug check, so a mode of the wrong type is
                // reported as INPUT_INVALID even when no device is plugged in.
                checkCardMode = (CheckCardMode)data.get("checkCardMode");
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        
            if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
                onNoAudioDeviceDetected();
                return;
            }

            // Cleared first, so a mode not handled by the switch below does not keep the previous
            // value.
            this.checkCardMode = null;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);
            // Only SWIPE and INSERT add a mode byte after the prefix. SWIPE_OR_INSERT and every
            // other mode send the prefix alone. Any mode outside these three cases leaves
            // checkCardMode null.
            switch(checkCardMode) {
            case SWIPE_OR_INSERT:
                this.checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
                break;
            case SWIPE:
                baos.write((byte) 0x02);
                this.checkCardMode = CheckCardMode.SWIPE;
                break;
            case INSERT:
                baos.write((byte) 0x01);
                this.checkCardMode = CheckCardMode.INSERT;
                break;
            default:
                break;
            }

            commandBuffer.clear();
            if (sendCommand(new DataPacket((byte) 0x7A, baos.toByteArray())) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }
    
    /**
     * Starts a card swipe.
     * 
     * - Refers to `checkCard` method for more functions.
     */
    public void startSwipe() {
        DebugLog.log("[BBDeviceController] [startSwipe]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.startSwipe();
            return;
        }
        else if (bleConnected) {
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            // Over Bluetooth, a swipe is a checkCard call with the SWIPE mode only.
            data.put("checkCardMode", DeviceBridge.CheckCardModeInput.SWIPE);
            bluetoothController2.checkCard(data);
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        if (sendCommand(new DataPacket((byte) 0xFA, new byte[] { commandPrefix })) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }
    
    /**
     * Cancels the check card operation.
     */
    public void cancelCheckCard() {
        DebugLog.log("[BBDeviceController] [cancelCheckCard]");

        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelCheckCard();
            return;
        }
        else if (bleConnected) {
            bluetoothController2.cancelCheckCard();
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        // This command is sent with no payload, not even the commandPrefix.
        if (sendCommand(new DataPacket((byte) 0x7E, null)) == false) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * Starts a PIN entry by the card reader.
     * Not available over the audio channel.
     *      
     * @param data a `Hashtable` that may hold the keys "randomNumber", "pinEntryTimeout" and "pan".
     */
    public void startPinEntry(Hashtable<String, Object> data) {
    	DebugLog.log("[BBDeviceController] [startPinEntry] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            // Refused over audio before any routing, so the audio controller is never called for
            // PIN entry.
            onError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
            return;
        }
        else if (bleConnected) {
            // Only randomNumber, pinEntryTimeout and pan are passed on to the Bluetooth
            // controller.
            Hashtable<String, Object> newData = new Hashtable<String, Object>();
            if (data.containsKey("randomNumber")) {
                newData.put("randomNumber", data.get("randomNumber"));
            }
            if (data.containsKey("pinEntryTimeout")) {
                newData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
            }
            if (data.containsKey("pan")) {
                newData.put("pan", data.get("pan"));
            }
            
            bluetoothController2.startPinEntry(newData);
            return;
        }
        else if (connectionMode == ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged() == false) {
            onNoAudioDeviceDetected();
            return;
        }

        commandBuffer.clear();
        if(data.containsKey("pan")) {
            String pan = "";
            try {
                Object panObject = data.get("pan");
                if(panObject != null) {
                    // The PAN is sent TLV-encoded under tag DF03. An encoding result of null, or
                    // any exception, is reported as INPUT_INVALID.
                    String panString = BluetoothUtil.buildTlv(panObject, "DF03");
                    if(panString == null) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    pan += panString;
                }
            }
            catch(Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            byte[] bb = HexUtil.hexToByteArray(pan);
            // command prefix followed by the PAN data
            byte[] packet = new byte[bb.length+1];
            // Example: a 6-byte encoded PAN gives a 7-byte payload, with commandPrefix at index 0
            // and the PAN at indexes 1 to 6.
            System.arraycopy(bb, 0, packet, 1, bb.length);
            packet[0] = commandPrefix;
            if(sendCommand(new DataPacket((byte) 0x70, packet)) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        } else {
            if (sendCommand(new DataPacket((byte) 0x70, new byte[] { commandPrefix })) == false) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Cancels the PIN entry process.
	 * <p>
	 * 
	 * Cancel pinEntry is not supported in audio mode.
	 */
	public void cancelPinEntry() {
		DebugLog.debug("[BBDeviceController] [cancelPinEntry]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
			return;
		}

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.cancelPinEntry();
			return;
		}

		if (bleConnected) {
			bluetoothController2.cancelPinEntry();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// Command 0x0A with 0xFE cancels; bypassPinEntry sends the same command with 0xFF.
		if (!sendCommand(new DataPacket((byte) 0x0A, new byte[] { (byte) 0xFE }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Bypasses the PIN entry process.
	 */
	public void bypassPinEntry() {
		DebugLog.debug("[BBDeviceController] [bypassPinEntry]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.bypassPinEntry();
			return;
		}

		if (bleConnected) {
			bluetoothController2.bypassPinEntry();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// Same command as cancelPinEntry; only the last byte differs, 0xFF here and 0xFE there.
		if (!sendCommand(new DataPacket((byte) 0x0A, new byte[] { (byte) 0xFF }))) {
			onError(Error.DEVICE_BUSY, "");
		}

	}

	/**
	 * Completes the PIN entry process with the specified PIN entry.
	 * Only available on the audio channel or a Bluetooth controller connection.
	 * 
	 * @param pinEntry
	 *            the PIN entry
	 */
	public void sendPinEntryResult(String pinEntry) {
		DebugLog.debug("[BBDeviceController] [sendPinEntryResult]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			// pinEntry is passed on unchanged; no format check is done here.
			audioController.sendPinEntryResult(pinEntry);
			return;
		}

		if (bleConnected) {
			bluetoothController2.sendPinEntryResult(pinEntry);
			return;
		}

		// There is no direct command for this, so every other connection gets CMD_NOT_AVAILABLE.
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Requests the user to input the phone number on the terminal.
	 * Not available in the audio channel.
	 */
	public void startGetPhoneNumber() {
		DebugLog.debug("[BBDeviceController] [startGetPhoneNumber]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.startPhoneNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// 0x72 starts phone number entry and 0x74 cancels it; both carry only commandPrefix.
		if (!sendCommand(new DataPacket((byte) 0x72, new byte[] { commandPrefix })))
			onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Cancels the call to asking user for phone number.
	 * Not available in the audio channel.
	 */
	public void cancelGetPhoneNumber() {
		DebugLog.debug("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.cancelPhoneNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		if (!sendCommand(new DataPacket((byte) 0x74, new byte[] { commandPrefix })))
			onError(Error.DEVICE_BUSY, "");
	}

	/**
	 * Prompts the user to insert or swipe the card and start EMV related
	 * processes. The call is routed by the mode of the event handler.
	 * 
	 * @see Hashtable
	 * 
	 */
	public void startEmv(Hashtable<String, Object> data) {
		
		DebugLog.debug("[BBDeviceController] [startEmv] data : " + BluetoothUtil.toLogString(data));

		// Modes 1 and 3 go to startEmvSpoc; every other mode goes to startEmvDispatch.
		if (btSession.getMode() == 1 ||
		    btSession.getMode() == 3) {
			startEmvSpoc(data);
		} else {
			startEmvDispatch(data);
		}
	}

	/**
	 * Builds and sends the EMV start for the current connection. Every invalid input ends in
	 * onError with INPUT_INVALID and returns without sending.
	 */
	void startEmvDispatch(Hashtable<String, Object> data) {
		log("[BBDeviceController] [startEmvOrig] data : " + BluetoothUtil.toLogString(data));

		if (getConnectionType() == ConnectionType.AUDIO) {
			// A null table is treated as empty, which yields START and INSERT.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}

			EmvOption option;
			// Missing, "" or "START" mean START, and "START_WITH_FORCE_ONLINE" means force online.
			// An EmvOption is used as is; anything else is INPUT_INVALID. The same rules repeat in
			// the BLE and direct paths and must stay in step.
			if (data.get("emvOption") == null) {
				option = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				option = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					option = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					option = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			// The caller's table is changed in place here. emvOption, transactionType and
			// checkCardMode are checked and put back, and currencyCharacters is removed.
			data.put("emvOption", option);

			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}

			if (data.containsKey("transactionType")) {
				TransactionType _transactionType;
				try {
					// A value of another type throws ClassCastException here and becomes
					// INPUT_INVALID. A null result from the mapper is rejected too.
					_transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				TransactionType transactionType = DeviceDataConverter.toTransactionTypeValue(_transactionType);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("transactionType", transactionType);
			}

			if (data.containsKey("checkCardMode")) {
				CheckCardMode _checkCardMode;
				try {
					_checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				CheckCardMode checkCardMode = DeviceDataConverter.toCheckCardModeValue(_checkCardMode);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", checkCardMode);
			} else {
				// Without checkCardMode the audio path asks for INSERT.
				data.put("checkCardMode", CheckCardMode.INSERT);
			}

			audioController.startEmv(data);
			return;
		}

		if (bleConnected) {
			// BLE gets a fresh table holding only the keys copied below. The caller's table is
			// left as is, and any key not listed is dropped.
			Hashtable<String, Object> newData = new Hashtable<String, Object>();

			EmvOption option;
			if (data.get("emvOption") == null) {
				option = EmvOption.START;
			} else if (data.get("emvOption") instanceof EmvOption) {
				option = (EmvOption) data.get("emvOption");
			} else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					option = EmvOption.START;
				} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					option = EmvOption.START_WITH_FORCE_ONLINE;
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			switch (option) {
				case START: {
					newData.put("emvOption", DeviceBridge.EmvOptionInput.START);
					break;
				}
				case START_WITH_FORCE_ONLINE: {
					newData.put("emvOption", DeviceBridge.EmvOptionInput.START_WITH_FORCE_ONLINE);
					break;
				}
				default: {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			
			if (data.containsKey("orderID")) {
				newData.put("orderID", data.get("orderID"));
			}
			
			if (data.containsKey("randomNumber")) {
				newData.put("randomNumber", data.get("randomNumber"));
			}
			
			if (data.containsKey("epbRandomNumber")) {
				newData.put("epbRandomNumber", data.get("epbRandomNumber"));
			}

			if (data.containsKey("checkCardTimeout")) {
				newData.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				newData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("selectApplicationTimeout")) {
				newData.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
			}
			if (data.containsKey("setAmountTimeout")) {
				newData.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("onlineProcessTimeout")) {
				newData.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
			}
			if (data.containsKey("finalConfirmTimeout")) {
				newData.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
			}
			if (data.containsKey("amount")) {
				newData.put("amount", data.get("amount"));
			}
			if (data.containsKey("cashbackAmount")) {
				newData.put("cashbackAmount", data.get("cashbackAmount"));
			}
			if (data.containsKey("currencyCode")) {
				newData.put("currencyCode", data.get("currencyCode"));
			}
			if (data.containsKey("currencyCharacters")) {
				Object _currencyCharacters = data.get("currencyCharacters");
				// BLE accepts currencyCharacters only as a CurrencyCharacter[]; any other type is
				// INPUT_INVALID.
				if (_currencyCharacters instanceof CurrencyCharacter[]) {
					CurrencyCharacter[] currencyCharacters = (CurrencyCharacter[]) _currencyCharacters;
					newData.put("currencyCharacters", BluetoothUtil.toBluetoothCurrencyCharacters(currencyCharacters));
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			}
			if (data.containsKey("encPinKey")) {
				newData.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				newData.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				newData.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("transactionType")) {
				TransactionType _transactionType;
				try {
					_transactionType = (TransactionType) data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				DeviceBridge.TransactionTypeInput transactionType = BluetoothUtil.toBluetoothTransactionType(_transactionType);
				if (transactionType == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				} else {
					newData.put("transactionType", transactionType);
				}
			}
			if (data.containsKey("terminalTime")) {
				newData.put("terminalTime", data.get("terminalTime"));
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode _checkCardMode;
				try {
					_checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				DeviceBridge.CheckCardModeInput checkCardMode = BluetoothUtil.toBluetoothCheckCardMode(_checkCardMode);
				if (checkCardMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				newData.put("checkCardMode", checkCardMode);
			} else {
				// Without checkCardMode the BLE path asks for INSERT.
				newData.put("checkCardMode", DeviceBridge.CheckCardModeInput.INSERT);
			}
			if (data.containsKey("enableDisplayText")) {
				newData.put("enableDisplayText", data.get("enableDisplayText"));
			}

			if (data.containsKey("systemRef")) {
				newData.put("systemRef", data.get("systemRef"));
			}
			if (data.containsKey("transactionNo")) {
				newData.put("transactionNo", data.get("transactionNo"));
			}
			if (data.containsKey("transactionDate")) {
				newData.put("transactionDate", data.get("transactionDate"));
			}
			if (data.containsKey("voidType")) {
				newData.put("voidType", data.get("voidType"));
			}
			if (data.containsKey("authCode")) {
				newData.put("authCode", data.get("authCode"));
			}
			if (data.containsKey("data")) {
				newData.put("data", data.get("data"));
			}
			if (data.containsKey("agnosInitTransactionParameter")) {
				newData.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
			}
			if (data.containsKey("disableQuickChip")) {
				newData.put("disableQuickChip", data.get("disableQuickChip"));
			}
			if (data.containsKey("currencyExponent")) {
				newData.put("currencyExponent", data.get("currencyExponent"));
			}
			if (data.containsKey("qrCodeData")) {
				newData.put("qrCodeData", data.get("qrCodeData"));
			}
			bluetoothController2.startEmvTransaction(newData);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		// The buffer is reset before emvOption is validated, so an invalid option still clears it.
		commandBuffer.clear();

		EmvOption option;

		if (data.get("emvOption") == null) {
			option = EmvOption.START;
		} else if (data.get("emvOption") instanceof EmvOption) {
			option = (EmvOption) data.get("emvOption");
		} else if (data.get("emvOption") instanceof String) {
			if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
				option = EmvOption.START;
			} else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
				option = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		String dataStr = "";
		boolean result;
		// Firmware 0338 and later take the transaction parameters as TLV data in the start command
		if (compareBytes(firmwareVersion, HexUtil.hexToBytes("0338")) >= 0) {
			// The DF39 entry with value 100 is always written first, whatever the caller supplied,
			// so every TLV payload begins with it.
			dataStr += BluetoothUtil.buildTlv(100,"DF39");
			// Any exception while building the TLVs, including a failed cast, ends in
			// INPUT_INVALID and nothing is sent. A null from any builder does the same.
			try {
				if (data.get("checkCardTimeout") != null) {
					String tlvCheckCardTimeout = BluetoothUtil.buildTlv(data.get("checkCardTimeout"),"DF60");
					if (tlvCheckCardTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCheckCardTimeout;
				}
				if (data.get("pinEntryTimeout") != null) {
					String tlvPinEntryTimeout = BluetoothUtil.buildTlv(data.get("pinEntryTimeout"),"DF61");
					if (tlvPinEntryTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvPinEntryTimeout;
				}
				if (data.get("selectApplicationTimeout") != null) {
					String tlvSelectApplicationTimeout = BluetoothUtil.buildTlv(data.get("selectApplicationTimeout"),"DF64");
					if (tlvSelectApplicationTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSelectApplicationTimeout;
				}
				if (data.get("setAmountTimeout") != null) {
					String tlvSetAmountTimeout = BluetoothUtil.buildTlv(data.get("setAmountTimeout"),"DF65");
					if (tlvSetAmountTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSetAmountTimeout;
				}
				if (data.get("onlineProcessTimeout") != null) {
					String tlvOnlineProcessTimeout = BluetoothUtil.buildTlv(data.get("onlineProcessTimeout"),"DF67");
					if (tlvOnlineProcessTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvOnlineProcessTimeout;
				}
				if (data.get("finalConfirmTimeout") != null) {
					String tlvFinalConfirmTimeout = BluetoothUtil.buildTlv(data.get("finalConfirmTimeout"),"DF68");
					if (tlvFinalConfirmTimeout == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvFinalConfirmTimeout;
				}
				if (data.get("systemRef") != null) {
					String tlvSystemRef = BluetoothUtil.buildTlv(data.get("systemRef"),"DF8236");
					if (tlvSystemRef == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// systemRef must be a String of exactly 24 characters. Any other type throws
					// ClassCastException, which the outer catch turns into INPUT_INVALID.
					if (((String)data.get("systemRef")).length() != 24) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvSystemRef;
				}
				if (data.get("transactionNo") != null) {
					String tlvTransactionNo = BluetoothUtil.buildTlv(data.get("transactionNo"),"DF826C");
					if (tlvTransactionNo == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvTransactionNo;
				}
				if (data.get("transactionDate") != null) {
					String tlvTransactionDate = BluetoothUtil.buildTlv(data.get("transactionDate"),"DF826D");
					if (tlvTransactionDate == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// transactionDate must be exactly 4 characters.
					if (((String)data.get("transactionDate")).length() != 4) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvTransactionDate;
				}
				if (data.get("voidType") != null) {
					String tlvVoidType = BluetoothUtil.buildTlv(data.get("voidType"),"DF8234");
					if (tlvVoidType == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvVoidType;
				}
				if (data.get("authCode") != null) {
					String tlvAuthCode = BluetoothUtil.buildTlv(data.get("authCode"),"DF8235");
					if (tlvAuthCode == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					// authCode must be exactly 12 characters.
					if (((String)data.get("authCode")).length() != 12) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvAuthCode;
				}
				// Without checkCardMode no DF0E entry is sent, unlike the audio and BLE paths,
				// which default to INSERT.
				if (data.get("checkCardMode") != null) {
					String tlvCheckCardMode = BluetoothUtil.buildTlv(data.get("checkCardMode"),"DF0E");
					if (tlvCheckCardMode == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCheckCardMode;
				}
				Object amount = data.get("amount");
				Object cashbackAmount = data.get("cashbackAmount");
				if (amount != null || cashbackAmount != null) {
					// The amount TLV is built when either amount or cashback is present.
					// currencyCode and transactionType go in as given, not mapped as in the audio
					// and BLE paths.
					String tlvAmount = BluetoothUtil.buildAmountTlv(amount,cashbackAmount,data.get("currencyCode"),data.get("transactionType"));
					if (tlvAmount == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvAmount;
				}
				Object currencyCharacters = data.get("currencyCharacters");
				if (currencyCharacters != null) {
					// currencyCharacters goes to buildTlv as the raw object, unlike the BLE path,
					// which requires a CurrencyCharacter[].
					String tlvCurrencyCharacters = BluetoothUtil.buildTlv(currencyCharacters,"DF32");
					if (tlvCurrencyCharacters == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCurrencyCharacters;
				}
				
				// cardScheme is read only in this path; the audio and BLE paths do not forward it.
				if (data.get("cardScheme") != null) {
					String tlvCardScheme = BluetoothUtil.buildTlv(data.get("cardScheme"),"DF8318");
					if (tlvCardScheme == null) {
						onError(Error.INPUT_INVALID, "");				
						return;
					}
					dataStr += tlvCardScheme;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");				
				return;
			}

			// The payload is the prefix byte, the option byte, then the TLV bytes. For example, 10
			// TLV bytes give a 12-byte array with bytes2[0] = commandPrefix and bytes2[1] = 0x00
			// for START or 0x01 for force online.
			byte[] bytes = HexUtil.hexToBytes(dataStr);
			byte[] bytes2 = new byte[2+bytes.length];
			System.arraycopy(bytes, 0, bytes2, 2, bytes.length);
			bytes2[0] = commandPrefix;
			if (option == EmvOption.START) {
				bytes2[1] = 0x00;
				result = sendCommand(new DataPacket((byte) 0x86,bytes2));
			} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
				bytes2[1] = 0x01;
				result = sendCommand(new DataPacket((byte) 0x86,bytes2));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		} else {
			// Firmware older than 0338 gets only the prefix and option bytes; all other data
			// entries are ignored.
			if (option == EmvOption.START) {
				result = sendCommand(new DataPacket((byte) 0x86,new byte[] { commandPrefix, 0x00 }));
			} else if (option == EmvOption.START_WITH_FORCE_ONLINE) {
				result = sendCommand(new DataPacket((byte) 0x86,new byte[] { commandPrefix, 0x01 }));
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
		}

		// A false return from sendCommand is reported as DEVICE_BUSY.
		if (!result)
			onError(Error.DEVICE_BUSY, "");
	}

    // Stores the EMV parameters and starts the secure channel reset before the second step.
    void startEmvSpoc(Hashtable<String, Object> tags) {
        log("[BBDeviceController] [startEmvSPoC]");

        // No connection at all is reported as an uninitialised link, before the busy check.
        if (getConnectionType() == ConnectionType.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "");
            return;
        } else if (btSession.getCommandBuffer() != null) {
            reportError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: startEmv *****");
            return;
        }

        // The tags are kept so that startEmvSpocStep2 can read them back through
        // getCommandBuffer() once the secure channel reset has run.
        btSession.setPendingCommand(tags);
        toSPoCFunctionSecureChannelReset();
    }

    // Converts the stored EMV parameters and sends them to the BLE controller.
    void startEmvSpocStep2() {
        log("[BBDeviceController] [startEmvSPoC_Step2]");

        // The second step only runs over BLE and needs the tags stored by startEmvSpoc. Without
        // either, it stops with UNKNOWN.
        if (!bleConnected) {
            onError(Error.UNKNOWN, "Invalid startEmv (1)");
            return;
        }

        if (btSession.getCommandBuffer() == null) {
            onError(Error.UNKNOWN, "Invalid startEmv (2)");
            return;
        }

        Hashtable<String, Object> tags = btSession.getCommandBuffer();

        // The command type is set before the tags are validated, so it is already START_EMV when
        // an input error returns early.
        commandState.start(CommandState.CommandType.START_EMV);

        // A fresh map is built, so only the keys copied below reach the BLE controller. Every
        // other caller key is dropped, and the caller's table is not changed.
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        EmvOption emvOption;

        // emvOption may be absent, an EmvOption, or one of the strings "", "START" or
        // "START_WITH_FORCE_ONLINE". Absent or empty means START, and any other value or type
        // aborts the whole start with INPUT_INVALID.
        if (tags.get("emvOption") == null) {
            emvOption = EmvOption.START;
        } else if (tags.get("emvOption") instanceof EmvOption) {
            emvOption = (EmvOption) tags.get("emvOption");
        } else if (tags.get("emvOption") instanceof String) {
            if (tags.get("emvOption").equals("") || tags.get("emvOption").equals("START")) {
                emvOption = EmvOption.START;
            } else if (tags.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                emvOption = EmvOption.START_WITH_FORCE_ONLINE;
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        } else {
            onError(Error.INPUT_INVALID, "");
            return;
        }

        switch (emvOption) {
            case START: {
                map.put("emvOption", DeviceBridge.EmvOptionInput.START);
                break;
            }
            case START_WITH_FORCE_ONLINE: {
                map.put("emvOption", DeviceBridge.EmvOptionInput.START_WITH_FORCE_ONLINE);
                break;
            }
            // Any EmvOption constant without a BLE counterpart here fails with INPUT_INVALID.
            default: {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }

        // Optional keys are copied only when present. Because Hashtable holds no null values, a
        // copied entry is never null, and an absent key stays absent for the BLE controller.
        if (tags.containsKey("orderID")) {
            map.put("orderID", tags.get("orderID"));
        }
        if (tags.containsKey("randomNumber")) {
            map.put("randomNumber", tags.get("randomNumber"));
        }
        if (tags.containsKey("epbRandomNumber")) {
            map.put("epbRandomNumber", tags.get("epbRandomNumber"));
        }
        if (tags.containsKey("checkCardTimeout")) {
            map.put("checkCardTimeout", tags.get("checkCardTimeout"));
        }
        if (tags.containsKey("pinEntryTimeout")) {
            map.put("pinEntryTimeout", tags.get("pinEntryTimeout"));
        }
        if (tags.containsKey("selectApplicationTimeout")) {
            map.put("selectApplicationTimeout", tags.get("selectApplicationTimeout"));
        }
        if (tags.containsKey("setAmountTimeout")) {
            map.put("setAmountTimeout", tags.get("setAmountTimeout"));
        }
        if (tags.containsKey("onlineProcessTimeout")) {
            map.put("onlineProcessTimeout", tags.get("onlineProcessTimeout"));
        }
        if (tags.containsKey("finalConfirmTimeout")) {
            map.put("finalConfirmTimeout", tags.get("finalConfirmTimeout"));
        }
        if (tags.containsKey("amount")) {
            map.put("amount", tags.get("amount"));
        }
        if (tags.containsKey("cashbackAmount")) {
            map.put("cashbackAmount", tags.get("cashbackAmount"));
        }
        if (tags.containsKey("currencyCode")) {
            map.put("currencyCode", tags.get("currencyCode"));
        }
        // currencyCharacters must be a CurrencyCharacter array. Any other type aborts the whole
        // start, even if every other key is valid.
        if (tags.containsKey("currencyCharacters")) {
            Object obj = tags.get("currencyCharacters");
            if (obj instanceof CurrencyCharacter[]) {
                Object mapValue = BluetoothUtil.toBluetoothCurrencyCharacters((CurrencyCharacter[]) obj);
                map.put("currencyCharacters", mapValue);
            } else {
                onError(Error.INPUT_INVALID, "");
                return;
            }
        }
        if (tags.containsKey("encPinKey")) {
            map.put("encPinKey", tags.get("encPinKey"));
        }
        if (tags.containsKey("encDataKey")) {
            map.put("encDataKey", tags.get("encDataKey"));
        }
        if (tags.containsKey("encMacKey")) {
            map.put("encMacKey", tags.get("encMacKey"));
        }
        if (tags.containsKey("transactionType")) {
            TransactionType tempTransType = null;
            // A value of the wrong type throws ClassCastException here and is reported as
            // INPUT_INVALID.
            try {
                tempTransType = (TransactionType) tags.get("transactionType");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            DeviceBridge.TransactionTypeInput mapValue = BluetoothUtil.toBluetoothTransactionType(tempTransType);
            // A transaction type with no BLE mapping is rejected instead of being sent without a
            // type.
            if (mapValue == null) {
                onError(Error.INPUT_INVALID, "");
                return;
            } else {
                map.put("transactionType", mapValue);
            }
        }
        if (tags.containsKey("terminalTime")) {
            map.put("terminalTime", tags.get("terminalTime"));
        }
        if (tags.containsKey("checkCardMode")) {
            CheckCardMode tempCheckCardMode = null;
            // A value of the wrong type throws ClassCastException here and is reported as
            // INPUT_INVALID.
            try {
                tempCheckCardMode = (CheckCardMode) tags.get("checkCardMode");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            DeviceBridge.CheckCardModeInput mapValue = BluetoothUtil.toBluetoothCheckCardMode(tempCheckCardMode);
            // A check card mode with no BLE mapping is rejected instead of being sent without a
            // mode.
            if (mapValue == null) {
                onError(Error.INPUT_INVALID, "");
                return;
            } else {
                map.put("checkCardMode", mapValue);
            }
        } else {
            // Without a checkCardMode key, the device is started in contact-only mode.
            map.put("checkCardMode", DeviceBridge.CheckCardModeInput.INSERT);
        }
        if (tags.containsKey("enableDisplayText")) {
            map.put("enableDisplayText", tags.get("enableDisplayText"));
        }
        if (tags.containsKey("systemRef")) {
            map.put("systemRef", tags.get("systemRef"));
        }
        if (tags.containsKey("transactionNo")) {
            map.put("transactionNo", tags.get("transactionNo"));
        }
        if (tags.containsKey("transactionDate")) {
            map.put("transactionDate", tags.get("transactionDate"));
        }
        if (tags.containsKey("voidType")) {
            map.put("voidType", tags.get("voidType"));
        }
        if (tags.containsKey("authCode")) {
            map.put("authCode", tags.get("authCode"));
        }
        if (tags.containsKey("data")) {
            map.put("data", tags.get("data"));
        }
        if (tags.containsKey("agnosInitTransactionParameter")) {
            map.put("agnosInitTransactionParameter", tags.get("agnosInitTransactionParameter"));
        }
        if (tags.containsKey("disableQuickChip")) {
            map.put("disableQuickChip", tags.get("disableQuickChip"));
        }
        if (tags.containsKey("currencyExponent")) {
            map.put("currencyExponent", tags.get("currencyExponent"));
        }
        if (tags.containsKey("qrCodeData")) {
            map.put("qrCodeData", tags.get("qrCodeData"));
        }

        // Only the translated map is sent. The BLE-specific enums have replaced the public ones
        // for emvOption, transactionType and checkCardMode.
        bluetoothController2.startEmvTransaction(map);
    }

    /**
     * Select the EMV application from the applications found on the card.
     * @param index Index of the application to be selected from the application list, starting from 0.
     */
    public void selectApplication(int index) {
        DebugLog.debug("[BBDeviceController] [selectApplication] index : " + index);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.selectApplication(index);
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.selectApplication(index);
        }
        // other connections
        else {
            // When the stored mode is audio but the jack reports nothing plugged in, the user is
            // told no device was found instead of a command being sent.
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // appCount starts at -1, so until it holds a real count every index fails this check.
            // Valid indexes run from 0 to appCount - 1.
            if (index >= 0 && index < appCount) {
                byte[] data = new byte[1];
                // The device reserves value 0 of command 6 for cancelling, so a zero-based index
                // is sent shifted up by one. For example, index 0 goes out as byte 1 and index 2
                // as byte 3.
                data[0] = (byte) (0xFF & (index + 1));
                // select application command
                if (!sendCommand(new DataPacket((byte) 6, data))) {
                    onError(Error.DEVICE_BUSY, "");
                }
            } else {
                // An out-of-range index both reports INPUT_OUT_OF_RANGE and cancels the selection,
                // so the device is not left waiting for a choice.
                onError(Error.INPUT_OUT_OF_RANGE, "");
                cancelSelectApplication();
            }
        }
    }

    /**
     * Cancel the selection of the EMV application.
     */
    public void cancelSelectApplication() {
        DebugLog.debug("[BBDeviceController] [cancelSelectApplication]");

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.cancelSelectApplication();
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.cancelApplicationSelection();
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            byte[] data = new byte[1];
            // Value 0 of command 6 is the cancel code that selectApplication avoids by adding one
            // to every index.
            data[0] = (byte) 0x00;
            // select application command with index 0 cancels the selection
            if (!sendCommand(new DataPacket((byte) 6, data))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Provide the server connection status
     * @param isConnected boolean stating whether the connection to server is established.
     */
    void sendServerConnectivity(boolean isConnected) {
        DebugLog.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);
        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendServerConnectivity(isConnected);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
           // Over BLE the connectivity status is not forwarded, and the call returns without any
           // callback.
           return;
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The encoding is inverted: 0 means the server is reachable and 1 means it is not.
            byte data = 0x00;
            if (!isConnected) {
                data = (byte) 0x01;
            }
            // server connectivity command
            if (!sendCommand(new DataPacket((byte) 12, new byte[]{data}))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Send the online process result returned from the server back to the device.
     * @param tlv A hex string containing the TLV data returned from the server, or null.
     */
    public void sendOnlineProcessResult(String tlv) {
        DebugLog.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);
        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendOnlineProcessResult(tlv);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendOnlineResponse(tlv);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // online process result command
            if (tlv != null) {
                // The hex string is checked before conversion, so malformed input is reported
                // without sending anything. A null tlv still sends command 18, but with no
                // payload.
                if (BluetoothUtil.isValidHex(tlv)) {
                    byte[] value = HexUtil.hexToBytes(tlv);
                    if (!sendCommand(new DataPacket((byte) 18, value))) {
                        onError(Error.DEVICE_BUSY, "");
                    }
                } else {
                    onError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
            } else {
                if (!sendCommand(new DataPacket((byte) 18, null))) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    /**
     * Send terminal time.
     * terminalTime must hold 12 decimal digits; each pair of digits is sent as one byte.
     * @param terminalTime string containing the terminal time.
     */
    public void sendTerminalTime(String terminalTime) {
        DebugLog.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendTerminalTime(terminalTime);
            return;
        }
        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendTime(terminalTime);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // The value must be exactly 12 characters long, giving the six-byte payload built
            // below.
            if (terminalTime.length() != 12) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            byte[] value;
            try {
                value = new byte[terminalTime.length() / 2];

                // Each pair of characters is parsed as a decimal number and stored in one byte.
                // For example, "123456789012" becomes the six bytes 12, 34, 56, 78, 90, 12. A pair
                // that is not a number throws, and that is reported as INPUT_INVALID_FORMAT below.
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    value[i / 2] = (byte) (0xFF & Integer.parseInt(terminalTime.substring(i, i + 2)));
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            // terminal time command
            if (!sendCommand(new DataPacket((byte) -128, value))) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Deliver the user's final confirm result to the device.
     * @param isConfirmed Boolean indicating the user's confirmation of the final amount.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        DebugLog.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed);
            return;
        }

        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendFinalConfirm(isConfirmed);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // final confirm result command
            boolean commandSent = false;
            // The device expects 0 for confirmed and 1 for declined, the opposite of the boolean's
            // usual numeric reading.
            if (isConfirmed) {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{0}));
            } else {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{1}));
            }

            if (!commandSent) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    /**
     * Deliver the user's final confirm result to the device.
     *
     * @param isConfirmed Boolean indicating the user's confirmation of the final amount.
     * @param tlv Additional TLV data, passed on in audio and BLE mode.
     */
    public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
        DebugLog.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);

        // AUDIO
        if (getConnectionType() == ConnectionType.AUDIO) {
            audioController.sendFinalConfirmResult(isConfirmed, tlv);
            return;
        }

        // BLUETOOTH4
        else if (bleConnected) {
            bluetoothController2.sendFinalConfirm(isConfirmed, tlv);
        }
        // other connections
        else {
            if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }

            // final confirm result command
            boolean commandSent = false;
            // On this path only the one-byte result goes out, with the same 0/1 encoding as the
            // single-argument overload. The tlv argument is forwarded only by the audio and BLE
            // controllers.
            if (isConfirmed) {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{0}));
            } else {
                commandSent = sendCommand(new DataPacket((byte) 36, new byte[]{1}));
            }

            if (!commandSent) {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

   /**
    * Start print. Only available over BLE.
    * @param numOfReceipt int specifying the number of expected receipt.
    * @param reprintOrPrintNextTimeout int passed to the device as the reprint timeout.
    */
    public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
        DebugLog.debug("[BBDeviceController] [startPrint] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "startPrint is not available in audio channel");
            return;
        }

        else if (bleConnected) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            map.put("numOfReceipt", numOfReceipt);
            // The second argument travels under the key "reprintTimeout".
            map.put("reprintTimeout", reprintOrPrintNextTimeout);
            bluetoothController2.startPrintJob(map);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Send data to be printed. Only available over BLE.
     * @param data Byte array specifying content to be printed.
     */
    public void sendPrintData(byte[] data) {
        DebugLog.debug("[BBDeviceController] [sendPrintData] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.sendPrint(data);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
            return;
        }
    }

    /**
     * Display a prompt on the device. Only available over BLE.
     * @param data Hashtable with the prompt parameters; its "option" entry may hold a {@link DisplayPromptOption}.
     */
    public void displayPrompt(Hashtable<String, Object> data) {
        DebugLog.debug("[BBDeviceController] [displayPrompt] data : " + data);
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
        }
        else {
            DisplayPromptOption option = null;
            // A non-null option of another type throws ClassCastException and is reported as
            // INPUT_INVALID. This check runs before the BLE test.
            try {
                option = (DisplayPromptOption) data.get("option");
            }
            catch (Exception e) {
                onError(Error.INPUT_INVALID, "Invalid option");
                return;
            }

            if (bleConnected) {

                if (option != null) {
                    // The encoded value replaces the enum in the caller's own table. After this
                    // call the table no longer holds the DisplayPromptOption it was given.
                    data.put("option", BluetoothUtil.encodeDisplayPromptOption(option));
                }

                bluetoothController2.displayPrompt(data);
            }

            else {
                onError(Error.CMD_NOT_AVAILABLE, "");
            }
        }
    }

    /**
     * Cancel custom display prompt.
     */
    public void cancelDisplayPrompt() {
        DebugLog.debug("[BBDeviceController] [cancelDisplayPrompt]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
        }

        else if (bleConnected) {
            bluetoothController2.cancelDisplayPrompt();
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Enable account selection. Only available over BLE.
     * @param data Hashtable with the account selection parameters.
     */
    public void enableAccountSelection(Hashtable<String, Object> data) {
        DebugLog.debug("[BBDeviceController] [enableAccountSelection] data : " + data);

        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
        }

        else if (bleConnected) {
            sentToBridge("enableAccountSelection", null);
            bluetoothController2.enableAccountSelection(data);
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    /**
     * Disable account selection.
     */
    public void disableAccountSelection() {
        DebugLog.debug("[BBDeviceController] [disableAccountSelection]");
        if (getConnectionType() == ConnectionType.AUDIO) {
            onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
        }

        else if (bleConnected) {
            sentToBridge("disableAccountSelection", null);
            bluetoothController2.disableAccountSelection();
        }

        else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

	/**
	 * Enable input amount.
	 *
	 * @param 		data
	 *              	Hashtable<String, Object> containing data on the amount.
	 *              	Contains the keys currencyCode, currencyCharacters, currencyExponent,
	 *              	amountInputType, setAmountTimeout and amount
	 *
	 *                  - currencyCode (String) :  Currency code of local currency used. Required.
	 *
	 *                  - currencyCharacters (array of CurrencyCharacter) : The currency characters.
	 *                  	Default value: array containing one CurrencyCharacter.DOLLAR.
	 *
	 *                  - currencyExponent : The exponent used in currency conversion.
	 *
	 *                  - amountInputType (AmountInputType) : Amount input type.
	 */
	public void enableInputAmount(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [enableInputAmount] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
			return;
		}

		String currencyCode = null;
		CurrencyCharacter[] currencyCharacters = null;
		AmountInputType amountInputType = null;

		// A wrong value type fails the cast and is reported. A missing key gives null and passes
		// here.
		try {
			currencyCode = (String) data.get("currencyCode");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCode");
			return;
		}
		try {
			currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
			return;
		}
		try {
			amountInputType = (AmountInputType) data.get("amountInputType");
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "Invalid amountInputType");
			return;
		}

		// currencyExponent is read here but only used on the BLE path.
		Object value1 = data.get("currencyExponent");

		// Over BLE the raw values are forwarded before any currency validation, with characters
		// and type encoded by BluetoothUtil. Keys missing from data stay missing in data2.
		if (bleConnected) {
			Hashtable<String, Object> data2 = new Hashtable<String, Object>();

			if (currencyCode != null) {
				data2.put("currencyCode", currencyCode);
			}
			if (currencyCharacters != null) {
				data2.put("currencyCharacters", BluetoothUtil.toBluetoothCurrencyCharacters(currencyCharacters));
			}
			if (value1 != null) {
				data2.put("currencyExponent", value1);
			}
			if (amountInputType != null) {
				data2.put("amountInputType", BluetoothUtil.toBluetoothAmountInputType(amountInputType));
			}
			if (data.containsKey("setAmountTimeout")) {
				data2.put("setAmountTimeout", data.get("setAmountTimeout"));
			}
			if (data.containsKey("amount")) {
				data2.put("amount", data.get("amount"));
			}

			bluetoothController2.enableAmountInput(data2);
			return;
		}

		// This check uses the connectionMode field rather than getConnectionType().
		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		if (currencyCode == null) {
			this.onError(Error.INPUT_INVALID, "currencyCode is missing");
			return;
		}

		// The code is left-padded to four characters, so "840" becomes "0840". It must then
		// convert to exactly two bytes, and codeTypes is looked up with this padded form.
		while (currencyCode.length() < 4) {
			currencyCode = "0" + currencyCode;
		}
		byte[] currencyCodeByte = null;

		try {
			currencyCodeByte = HexUtil.toBytes(currencyCode);
			if (currencyCodeByte.length != 2) {
				this.onError(Error.INPUT_INVALID, "");
				return;
			}
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		if (codeTypes.containsKey(currencyCode)) {
			int type = codeTypes.get(currencyCode);

			if (currencyCharacters != null) {
				// The range check runs before the DOLLAR default, so an empty array is rejected
				// rather than replaced. Only 1 to 3 characters are accepted.
				if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
					this.onError(Error.INPUT_INVALID, "");
					return;
				}
			}

			if (currencyCharacters == null) {
				currencyCharacters = new CurrencyCharacter[1];
				currencyCharacters[0] = CurrencyCharacter.DOLLAR;
			}

			// This flag is set before the send, so it stays true even when sendCommand fails and
			// DEVICE_BUSY is reported.
			amountInputEnabled = true;

			// The payload is the prefix, sub-command byte 0, the two currency-code bytes, the type
			// from codeTypes, the character count, each character's bytes, and then an optional
			// input-type byte. disableInputAmount sends sub-command 1 in the same place under the
			// same 0x5c command.
			ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
			baos_header.write(commandPrefix);
			baos_header.write(0);
			baos_header.write(currencyCodeByte, 0, currencyCodeByte.length);
			baos_header.write(type);
			baos_header.write(currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; ++i) {
				byte[] byte2 = CurrencyCharacterTable.bytesByCharacter.get(currencyCharacters[i]);
				baos_header.write(byte2, 0, byte2.length);
			}

			// the amount input type is only sent to firmware 0321 and later
			if (compareBytes(firmwareVersion, HexUtil.toBytes("0321")) >= 0) {
				// Only the first three input types map to a byte. The tips types and null add
				// nothing, so in that case the payload ends after the characters.
				if (amountInputType != null) {
					if (amountInputType == AmountInputType.AMOUNT_ONLY) {
						baos_header.write(0);
					} else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
						baos_header.write(1);
					} else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
						baos_header.write(2);
					}

				}
			}

			if (!sendCommand(new DataPacket((byte) 0x5c, baos_header.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		} else {
			this.onError(Error.INPUT_INVALID, "");
		}
	}

	/**
	 * Disable input amount.
	 */
	public void disableInputAmount() {
		DebugLog.log("[BBDeviceController] [disableInputAmount]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
			return;
		}

		if (bleConnected) {
			bluetoothController2.disableAmountInput();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// The flag is cleared before the send, so it stays false even if DEVICE_BUSY is reported.
		amountInputEnabled = false;

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		baos_header.write(1);

		// The disable request uses the same 0x5c command as enable, with sub-command 1 after the
		// prefix.
		if (!sendCommand(new DataPacket((byte) 0x5c, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Update AID params.
	 *
	 * @param		data
	 *              		Hashtable<String, String> of AID parameters
	 */
	public void updateAID(Hashtable<String, String> data) {
		DebugLog.log("[BBDeviceController] [updateAID] data : " + data);

		// AID access exists only over audio or BLE. Every other connection gets CMD_NOT_AVAILABLE.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.updateAID(data);
		} else if (bleConnected) {
			bluetoothController2.updateAID(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}

	}

	/**
	 * Update GPRS settings to device.
	 * 
	 * @param 		data
	 *              	Hashtable<String, String> containing the GPRS settings
	 */
	public void updateGprsSettings(Hashtable<String, String> data) {
		DebugLog.log("[BBDeviceController] [updateGprsSettings] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
			return;
		}

		// GPRS settings are only handled over BLE.
		if (bleConnected) {
			sentToBridge("updateGprsSettings", data);
			bluetoothController2.updateGprsSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Update reader terminal setting TLV.
	 * 
	 * @param		tlv
	 *              		HexString of a single terminal setting TLV, up to 480 characters
	 */
	public void updateTerminalSetting(String tlv) {
		DebugLog.log("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		// Audio and BLE forward the string without the length, hex or tag checks below.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.updateTerminalSetting(tlv);
			return;
		}

		if (bleConnected) {
			bluetoothController2.updateTerminalSetting(tlv);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// 480 hex characters is 240 bytes. The length must be even because two hex characters make
		// one byte.
		if (tlv.length() > 480) {
			this.onError(Error.INPUT_OUT_OF_RANGE, "");
			return;
		}

		if (tlv.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!BluetoothUtil.isValidHex(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		Hashtable<String, String> tlvObj = TlvDecoder.parse(tlv);

		// Exactly one TLV per call is accepted.
		if (tlvObj.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Multiple TLV");
			return;
		}

		if (tlvObj.size() == 0) {
			this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			return;
		}

		Object[] keys = tlvObj.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			int tag = 0;
			try {
				tag = Integer.parseInt((String) key, 16);
			} catch (Exception e) {
				this.onError(Error.INPUT_INVALID, "");
			}

			// These are the writable tags. Values are hex strings, so each length check is twice
			// the byte count; for example, 9F01 needs 12 characters, which is 6 bytes. Listed tags
			// without a check below accept any length.
			if (((String) key).equalsIgnoreCase("9F01") || ((String) key).equalsIgnoreCase("9F1A") || ((String) key).equalsIgnoreCase("5F2A") || ((String) key).equalsIgnoreCase("5F36")
					|| ((String) key).equalsIgnoreCase("9F4E") || ((String) key).equalsIgnoreCase("9F16") || ((String) key).equalsIgnoreCase("9F1C") || ((String) key).equalsIgnoreCase("DF8238")
					|| ((String) key).equalsIgnoreCase("DF8272") || ((String) key).equalsIgnoreCase("DF8273") || ((String) key).equalsIgnoreCase("DF8274") || ((String) key).equalsIgnoreCase("DF8275")
					|| ((String) key).equalsIgnoreCase("DF8276") || ((String) key).equalsIgnoreCase("DF8277") || ((String) key).equalsIgnoreCase("DF8367") || ((String) key).equalsIgnoreCase("DF8370")
					|| ((String) key).equalsIgnoreCase("DF837B") || ((String) key).equalsIgnoreCase("DFDF02") || ((String) key).equalsIgnoreCase("DFDF05") || ((String) key).equalsIgnoreCase("DFDF45")
					|| ((String) key).equalsIgnoreCase("DFDF46")) {
				String value = tlvObj.get((String) key);

				if (((String) key).equalsIgnoreCase("9F01")) {
					if (value.length() != 12) {
						this.onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F1A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("5F2A")) {
					if (value.length() != 4) {
						this.onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("5F36")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F4E")) {
					// accepted without a length check
				} else if (((String) key).equalsIgnoreCase("9F16")) {
					if (value.length() != 30) {
						this.onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("9F1C")) {
					if (value.length() != 16) {
						this.onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF8367")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF8370")) {
					if (!(value.length() == 2 || value.length() == 8)) {
						this.onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
						return;
					}
				} else if (((String) key).equalsIgnoreCase("DF837B")) {
					if (value.length() != 2) {
						this.onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			} else if ((tag >= 0xDF8400) && (tag <= 0xDF847F)) {
				// tags in this range are accepted without a length check
			} else {
				// A disallowed tag and an empty parse are reported through
				// onReturnUpdateTerminalSettingResult, not onError.
				this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
				return;
			}
		}

		if (!BluetoothUtil.isValidHex(tlv)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] data = HexUtil.toBytes(tlv);

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		// The raw TLV bytes follow the prefix unchanged.
		baos_header.write(data, 0, data.length);

		// The command buffer is cleared before the new command is sent.
		commandBuffer.clear();

		if (!this.sendCommand(new DataPacket((byte) 0x46, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Updates WiFi settings to device.
	 * 
	 * @param		data
	 *              		Hashtable<String, String> containing the WiFi settings
	 */
	public void updateWiFiSettings(Hashtable<String, String> data) {
		DebugLog.log("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
			return;
		}

		// WiFi settings are only handled over BLE.
		if (bleConnected) {
			sentToBridge("updateWiFiSettings", data);
			bluetoothController2.updateWiFiSettings(data);
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Get AID params.
	 *
	 * @param		appIndex
	 *              		index of the application to read
	 */
	public void readAID(String appIndex) {
		DebugLog.log("[BBDeviceController] [readAID] appIndex : " + appIndex);

		// Reading AID has the same routing as updateAID: audio, then BLE, otherwise
		// CMD_NOT_AVAILABLE.
		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.readAID(appIndex);
		} else if (bleConnected) {
			bluetoothController2.readAID(appIndex);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Get GPRS settings.
	 */
	public void readGprsSettings() {
		DebugLog.log("[BBDeviceController] [readGprsSettings]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
			return;
		}

		if (bleConnected) {
			sentToBridge("readGprsSettings", null);
			bluetoothController2.readGprsSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Reads one terminal setting tag.
	 * 
	 * @param		dol
	 *              		HexString of the tag to read
	 */
	public void readTerminalSetting(String dol) {
		DebugLog.log("[BBDeviceController] [readTerminalSetting] dol : " + dol);

		// Unlike most commands here, the busy check and commandState.start run before routing, so
		// they apply to audio and BLE as well.
		if (this.commandState.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + this.commandState.getCommandName() + " ***", true);
			return;
		}
		this.commandState.start(CommandState.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.readTerminalSetting(dol);
			return;
		}

		if (bleConnected) {
			bluetoothController2.readTerminalSetting(dol);
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		// An empty or odd-length string is rejected before it is split into tags.
		if (dol.length() == 0 || dol.length() % 2 != 0) {
			this.onError(Error.INPUT_INVALID_FORMAT, "");
			return;
		}

		if (!BluetoothUtil.isValidHex(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		// Exactly one tag per call is accepted.
		List<String> tags = BluetoothUtil.parseList(dol);
		if (tags.size() > 1) {
			this.onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
			return;
		}
		if (tags.size() == 0) {
			this.onError(Error.INPUT_INVALID, "");
			return;
		}

		int num = 0;
		try {
			num = Integer.parseInt(dol, 16);
		} catch (Exception e) {
			this.onError(Error.INPUT_INVALID, "");
		}

		// The read allow-list is the write list plus 9F33 and 9F35, which updateTerminalSetting
		// rejects.
		if (dol.equalsIgnoreCase("9F01") || dol.equalsIgnoreCase("9F1A") || dol.equalsIgnoreCase("5F2A") || dol.equalsIgnoreCase("5F36") || dol.equalsIgnoreCase("9F4E")
				|| dol.equalsIgnoreCase("9F16") || dol.equalsIgnoreCase("9F1C") || dol.equalsIgnoreCase("DF8238") || dol.equalsIgnoreCase("DF8272") || dol.equalsIgnoreCase("DF8273")
				|| dol.equalsIgnoreCase("DF8274") || dol.equalsIgnoreCase("DF8275") || dol.equalsIgnoreCase("DF8276") || dol.equalsIgnoreCase("DF8277") || dol.equalsIgnoreCase("9F33")
				|| dol.equalsIgnoreCase("9F35") || dol.equalsIgnoreCase("DF8367") || dol.equalsIgnoreCase("DF8370") || dol.equalsIgnoreCase("DF837B") || dol.equalsIgnoreCase("DFDF02")
				|| dol.equalsIgnoreCase("DFDF05") || dol.equalsIgnoreCase("DFDF45") || dol.equalsIgnoreCase("DFDF46")) {
			// tag allowed to read
		} else if ((num >= 0xDF8400) && (num <= 0xDF847F)) {
			// tags in this range are allowed to read
		} else {
			this.onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
			return;
		}

		if (!BluetoothUtil.isValidHex(dol)) {
			this.onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] dolBytes = HexUtil.toBytes(dol);

		ByteArrayOutputStream baos_header = new ByteArrayOutputStream();
		baos_header.write(commandPrefix);
		baos_header.write(dolBytes, 0, dolBytes.length);

		commandBuffer.clear();

		if (!this.sendCommand(new DataPacket((byte) 0x48, baos_header.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Get WiFi settings.
	 */
	public void readWiFiSettings() {
		DebugLog.log("[BBDeviceController] [readWiFiSettings]");

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			this.onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
			return;
		}

		if (bleConnected) {
			sentToBridge("readWiFiSettings", null);
			bluetoothController2.readWiFiSettings();
			return;
		}

		this.onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Get EMV card data.
	 */
	public void getEmvCardData() {
		DebugLog.log("[BBDeviceController] [getEmvCardData]");

		// This flag is cleared even on the audio and BLE paths. It is what separates this request
		// from getEmvCardNumber, which sends the same 0x2c command.
		emvCardNumberRequested = false;

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardData();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getEmvCardData();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// The payload is only the prefix byte.
		if (!sendCommand(new DataPacket((byte) 0x2c, new byte[] { commandPrefix }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Get EMV card number.
	 */
	public void getEmvCardNumber() {
		DebugLog.log("[BBDeviceController] [getEmvCardNumber]");

		// This flag is set before routing. It marks the shared 0x2c command as a card-number
		// request.
		emvCardNumberRequested = true;

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getEmvCardNumber();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getEmvCardNumber();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		if (!sendCommand(new DataPacket((byte) 0x2c, new byte[] { commandPrefix }))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	public void getCAPKList() {
		DebugLog.log("[BBDeviceController] [getCAPKList]");

		// As in readTerminalSetting, a busy command state blocks this call on every channel.
		if (this.commandState.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + this.commandState.getCommandName() + " ***", true);
			return;
		}
		this.commandState.start(CommandState.CommandType.GET_CAPK_LIST);

		if (BBDeviceController.this.getConnectionType() == ConnectionType.AUDIO) {
			audioController.getCAPKList();
			return;
		}

		if (bleConnected) {
			bluetoothController2.getCAPKList();
			return;
		}

		if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
			this.onNoAudioDeviceDetected();
			return;
		}

		commandBuffer.clear();

		// The command byte is 110, which is 0x6e.
		if (!this.sendCommand(new DataPacket((byte) 110, new byte[]{commandPrefix}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}
    static boolean isSessionKeyInjecting = false;

    public void getCAPKDetail(String location)
    {
        DebugLog.debug("[BBDeviceController] [getCAPKDetail] location : " + location);

        // Checked before anything else, so a busy device leaves the pending command type
        // unchanged.
        if (commandState.isBusy())
        {
            handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getType() + " ***", true);
            return;
        }

        commandState.start(CommandState.CommandType.GET_CAPK_DETAIL);

        // Dispatch order: the audio controller comes first, then an open BLE link. The third
        // branch tests the stored connectionMode and not getConnectionType(). Only the remaining
        // case builds and sends the packet from here.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getCAPKDetail(location);
        } else if (bleConnected)
        {
            bluetoothController2.getCAPKDetail(location);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            if (!BluetoothUtil.isValidHex(location))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            Hashtable params = new Hashtable<>();
            params.put("location", location);
            if (!BluetoothUtil.isValidParams(params))
            {
                onError(Error.INPUT_INVALID, "Invalid CAPK location");
                return;
            }

            String capkLocation = location;
            // An odd-length hex string gets a leading zero so it fills whole bytes with the same
            // value. For example, "ABC" becomes "0ABC", which is 2 bytes.
            if (capkLocation.length() % 2 != 0)
            {
                capkLocation = "0" + capkLocation;
            }
            // Tag, then the length in bytes (not hex digits) taken after padding, then the value.
            String tlvStr = "DF824A" + TlvDecoder.encodeLength(capkLocation.length() / 2) + capkLocation;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            // The byte count is half the TLV string length. This holds only because every part was
            // padded to an even length.
            command.write(HexUtil.hexToBytes(tlvStr), 0, tlvStr.length() / 2);
            commandBuffer.clear();
            // A false return from sendCommand is reported as DEVICE_BUSY.
            if (!sendCommand(new DataPacket((byte)0x64, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void findCAPKLocation(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [findCAPKLocation] data : " + data);

        if (commandState.isBusy())
        {
            handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getType() + " ***", true);
            return;
        }

        commandState.start(CommandState.CommandType.FIND_CAPK_LOCATION);
        findCAPKLocationInternal(data);
    }

    public void findCAPKLocationInternal(Hashtable<String, String> data)
    {
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            sentToBridge("findCAPKLocation", data);
            audioController.findCAPKLocation(data);
        } else if (bleConnected)
        {
            sentToBridge("findCAPKLocation", data);
            bluetoothController2.findCAPKLocation(data);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            String rid = data.get("rid");
            String index = data.get("index");

            // Both keys are required. A missing one is rejected before the general parameter
            // check.
            if (rid == null || index == null)
            {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            if (!BluetoothUtil.isValidParams(data))
            {
                onError(Error.INPUT_INVALID, "Invalid input");
                return;
            }

            String tlvStr = "";
            String rid2 = "";

            if (index.length() % 2 != 0)
            {
                index = "0" + index;
            }
            // In this request the index TLV comes before the RID TLV, while updateCAPK puts RID
            // first.
            tlvStr += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

            rid2 = rid;
            if (rid2.length() % 2 != 0)
            {
                rid2 = "0" + rid2;
            }
            tlvStr += "DF824B" + TlvDecoder.encodeLength(rid2.length() / 2) + rid2;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            byte[] hex = HexUtil.hexToBytes(tlvStr);
            command.write(hex, 0, tlvStr.length() / 2);
            commandBuffer.clear();
            if (!sendCommand(new DataPacket((byte)0x66, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void removeCAPK(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [removeCAPK] data : " + data);

        if (commandState.isBusy())
        {
            handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getType() + " ***", true);
            return;
        }

        commandState.start(CommandState.CommandType.REMOVE_CAPK);
        // Sends the same 0x66 request as findCAPKLocation. Only the REMOVE_CAPK command type set
        // above tells the two apart.
        findCAPKLocationInternal(data);
    }

    public void updateCAPK(CAPK capk)
    {
        DebugLog.debug("[BBDeviceController] [updateCAPK] CAPK : " + BluetoothUtil.describeCapk(capk));

        if (commandState.isBusy())
        {
            handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + commandState.getType() + " ***", true);
            return;
        }

        commandState.start(CommandState.CommandType.UPDATE_CAPK);
        updateCAPKInternal(capk);
    }

    public void updateCAPKInternal(CAPK capk)
    {
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            sentToBridge("updateCapk", null);
            audioController.updateCapk(DeviceDataConverter.toCardConfig(capk));
        } else if (bleConnected)
        {
            sentToBridge("updateCapk", null);
            bluetoothController2.updateCapk(BluetoothUtil.toCapkTlv(capk));
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            // The format is checked before the checksum, and both before any TLV is built. The
            // checksum comparison ignores case.
            if (BluetoothUtil.isCapkFormatValid(capk) == false)
            {
                onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
                return;
            }
            if (BluetoothUtil.computeChecksum(capk).equalsIgnoreCase(capk.checksum) == false)
            {
                onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
                return;
            }

            String capkTlvStr = "";
            String unusedTlvStr = "";

            // The TLVs are appended in a fixed order: location, RID, index, exponent, size,
            // modulus, checksum.
            String capkLocation = capk.location;
            if (capkLocation.length() % 2 != 0)
            {
                capkLocation = "0" + capkLocation;
            }
            capkTlvStr += "DF824A" + TlvDecoder.encodeLength(capkLocation.length() / 2) + capkLocation;

            String rid = capk.rid;
            if (rid.length() % 2 != 0)
            {
                rid = "0" + rid;
            }
            capkTlvStr += "DF824B" + TlvDecoder.encodeLength(rid.length() / 2) + rid;

            String index = capk.index;
            if (index.length() % 2 != 0)
            {
                index = "0" + index;
            }
            capkTlvStr += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

            String exponent = capk.exponent;
            if (exponent.length() % 2 != 0)
            {
                exponent = "0" + exponent;
            }
            capkTlvStr += "DF824D" + TlvDecoder.encodeLength(exponent.length() / 2) + exponent;

            String size = capk.size;
            if (size.length() % 2 != 0)
            {
                size = "0" + size;
            }
            capkTlvStr += "DF8250" + TlvDecoder.encodeLength(size.length() / 2) + size;

            String modulus = capk.modulus;
            if (modulus.length() % 2 != 0)
            {
                modulus = "0" + modulus;
            }
            capkTlvStr += "DF824E" + TlvDecoder.encodeLength(modulus.length() / 2) + modulus;

            String checksum = capk.checksum;
            if (checksum.length() % 2 != 0)
            {
                checksum = "0" + checksum;
            }
            capkTlvStr += "DF824F" + TlvDecoder.encodeLength(checksum.length() / 2) + checksum;

            if (!BluetoothUtil.isValidHex(capkTlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            // The whole CAPK TLV is kept in capkData and sent in chunks, starting from chunk 0.
            capkData = HexUtil.hexToBytes(capkTlvStr);
            chunkIndex = 0;

            sendNextUpdateChunk();
        }
    }

    /**
     * Unlike the CAPK methods, this method neither checks nor sets commandState.
     */
    public void getEmvReportList()
    {
        DebugLog.debug("[BBDeviceController] [getEmvReportList]");
        sentToBridge("getEmvReportList", null);

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getEmvReportList();
        } else if (bleConnected)
        {
            bluetoothController2.getEmvReportList();
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clear();
            if (!sendCommand(new DataPacket((byte)0x6A, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void getEmvReport(String applicationIndex)
    {
        DebugLog.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
        sentToBridge("getEmvReport", null);

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.getEmvReport(applicationIndex);
        } else if (bleConnected)
        {
            bluetoothController2.getEmvReport(applicationIndex);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {

            // For example, "1" becomes "01", so DF24 carries a 1-byte value.
            String appIndex = applicationIndex;
            if (appIndex.length() % 2 != 0)
            {
                appIndex = "0" + appIndex;
            }
            String tlvStr = "DF24" + TlvDecoder.encodeLength(appIndex.length() / 2) + appIndex;

            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(commandPrefix);
            command.write(HexUtil.hexToBytes(tlvStr), 0, tlvStr.length() / 2);
            commandBuffer.clear();
            if (!sendCommand(new DataPacket((byte)0x6C, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void encryptPin(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [encryptPin] data keys : " + data.keySet());

        // Only the audio and BLE paths can encrypt a PIN. Every other case, including unplugged
        // audio, gets CMD_NOT_AVAILABLE.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.encryptPin(data);
        } else if (bleConnected)
        {
            bluetoothController2.encryptPin(data);
        } else {
            onError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void encryptDataWithSettings(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [encryptDataWithSettings] data keys : " + data.keySet());

        // The audio and BLE branches replace the enum values in the caller's table with their
        // converted forms. A value of the wrong type fails the cast, and that is reported as
        // INPUT_INVALID.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            try {
                if (data.containsKey("encryptionMethod"))
                {
                    data.put("encryptionMethod", (EncryptionMethod) data.get("encryptionMethod"));
                }
                if (data.containsKey("encryptionKeySource"))
                {
                    data.put("encryptionKeySource", (EncryptionKeySource) data.get("encryptionKeySource"));
                }
                if (data.containsKey("encryptionPaddingMethod"))
                {
                    data.put("encryptionPaddingMethod", (EncryptionPaddingMethod) data.get("encryptionPaddingMethod"));
                }
                if (data.containsKey("keyUsage"))
                {
                    data.put("keyUsage", (EncryptionKeyUsage) data.get("keyUsage"));
                }
                audioController.encryptDataWithSettings(data);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (bleConnected)
        {
            try {
                if (data.containsKey("encryptionMethod"))
                {
                    data.put("encryptionMethod", BluetoothUtil.toProtocolValue((EncryptionMethod) data.get("encryptionMethod")));
                }
                if (data.containsKey("encryptionKeySource"))
                {
                    data.put("encryptionKeySource", BluetoothUtil.toProtocolValue((EncryptionKeySource) data.get("encryptionKeySource")));
                }
                if (data.containsKey("encryptionPaddingMethod"))
                {
                    data.put("encryptionPaddingMethod", BluetoothUtil.toProtocolValue((EncryptionPaddingMethod) data.get("encryptionPaddingMethod")));
                }
                if (data.containsKey("keyUsage"))
                {
                    data.put("keyUsage", BluetoothUtil.toProtocolValue((EncryptionKeyUsage) data.get("keyUsage")));
                }
                bluetoothController2.encryptData(data);
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
            }
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clear();

            if (!data.containsKey("data"))
            {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            String plainData;
            try {
                plainData = (String) data.get("data");
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            // data is sent in 8-byte blocks
            if (plainData.length() % 16 != 0)
            {
                // For example, 20 hex characters (10 bytes) end here, while 32 characters (two
                // 8-byte blocks) pass.
                onError(Error.INPUT_INVALID, "");
                return;
            }

            if (!BluetoothUtil.isValidHex(plainData))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            // Kept in a static field and sent from chunk 0. This uses the same chunkIndex as the
            // CAPK update.
            encryptionData = HexUtil.hexToBytes(plainData);
            chunkIndex = 0;

            sendNextEncryptDataChunk();
        }
    }

    public void injectSessionKey(Hashtable<String, String> data)
    {
        DebugLog.debug("[BBDeviceController] [injectSessionKey] data keys : " + data.keySet());

        // Audio is refused outright. Each branch returns, so neither request form below runs.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
            return;
        } else if (bleConnected)
        {
            bluetoothController2.injectSessionKey(data);
            return;
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
            return;
        }

        // There are two request forms. A non-empty "data" value takes precedence and is sent as a
        // TLV in packet 0xA2. Otherwise index, encSK and kcv must all be non-empty, and they go in
        // packet 0x90.
        String sessionKeyData = data.get("data");
        String keyIndex = data.get("index");
        String encryptedSessionKey = data.get("encSK");
        String keyCheckValue = data.get("kcv");

        if (sessionKeyData != null && !sessionKeyData.equals(""))
        {
            commandBuffer.clear();

            String tlvStr = "";
            String dataTlv = "";
            Object dataObject = data.get("data");
            if (dataObject != null)
            {
                dataTlv = BluetoothUtil.buildTlv(dataObject, "DF827D");
                // A null result means encodeTlv could not encode the value.
                if (dataTlv == null)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                tlvStr = tlvStr + dataTlv;
            }
            if (!BluetoothUtil.isValidHex(tlvStr))
            {
                onError(Error.INPUT_INVALID, "Invalid HEX string");
                return;
            }

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            byte[] hex = HexUtil.hexToBytes(tlvStr);
            command.write(commandPrefix);
            command.write(hex, 0, hex.length);
            if (!sendCommand(new DataPacket((byte)0xA2, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            } else {
                // The flag is set only after sendCommand has accepted the packet.
                isSessionKeyInjecting = true;
            }
            return;
        }

        if (keyIndex != null && encryptedSessionKey != null && keyCheckValue != null
                && !keyIndex.equals("") && !encryptedSessionKey.equals("") && !keyCheckValue.equals(""))
        {
            int i = 0;
            int keyIndexValue;
            try {
                keyIndexValue = Integer.parseInt(keyIndex);
                // The index is parsed as a decimal number and must be 0 to 4 inclusive. A
                // non-number throws and is reported the same way.
                if (keyIndexValue < 0 || keyIndexValue > 4)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            byte[] sessionKeyBytes;
            try {
                sessionKeyBytes = HexUtil.hexToBytes(encryptedSessionKey);
                // The encrypted session key must be 8 or 16 bytes, and the check value exactly 3.
                // Any exception from parsing is reported as INPUT_INVALID.
                if (sessionKeyBytes.length != 16 && sessionKeyBytes.length != 8)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            byte[] kcvBytes;
            try {
                kcvBytes = HexUtil.hexToBytes(keyCheckValue);
                if (kcvBytes.length != 3)
                {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
            } catch (Exception e) {
                onError(Error.INPUT_INVALID, "");
                return;
            }

            commandBuffer.clear();

            // For a 16-byte key the length byte is 1 + 16 + 3 = 20 (0x14); for an 8-byte key it is
            // 12 (0x0C).
            ByteArrayOutputStream command = new ByteArrayOutputStream();
            // header followed by the length of key index, session key and check value
            byte[] header = HexUtil.hexToBytes("A8000101" + HexUtil.byteToHex((byte)(1 + sessionKeyBytes.length + kcvBytes.length)));
            command.write(commandPrefix);
            command.write(header, 0, header.length);
            // write(int) keeps only the low 8 bits, and the range 0 to 4 fits in one byte.
            command.write(keyIndexValue);
            command.write(sessionKeyBytes, 0, sessionKeyBytes.length);
            command.write(kcvBytes, 0, kcvBytes.length);
            if (!sendCommand(new DataPacket((byte)0x90, command.toByteArray())))
            {
                onError(Error.DEVICE_BUSY, "");
            } else {
                isSessionKeyInjecting = true;
            }
            return;
        }

        // Reached when "data" is empty and any of index, encSK or kcv is missing or empty.
        onError(Error.INPUT_INVALID, "");
    }

    public void powerOnIcc(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [powerOnIcc]");

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            // The audio call takes no options, so data is used only on BLE.
            audioController.powerOnIcc();
        } else if (bleConnected)
        {
            bluetoothController2.powerOnIcc(data);
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clear();
            if (!sendCommand(new DataPacket((byte)0x26, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void powerOffIcc()
    {
        DebugLog.debug("[BBDeviceController] [powerOffIcc]");

        if (getConnectionType() == ConnectionType.AUDIO)
        {
            audioController.powerOffIcc();
        } else if (bleConnected)
        {
            bluetoothController2.powerOffIcc();
        } else if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged())
        {
            onNoAudioDeviceDetected();
        } else {
            commandBuffer.clear();
            if (!sendCommand(new DataPacket((byte)0x28, new byte[] {commandPrefix})))
            {
                onError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendApdu(Hashtable<String, Object> data)
    {
        DebugLog.debug("[BBDeviceController] [sendApdu] data : " + data);

        // On audio, apduLength may be a decimal String or an Integer. Without it the APDU is sent
        // with no length, and an apdu that is not a String is rejected.
        if (getConnectionType() == ConnectionType.AUDIO)
        {
            if (data.containsKey("apdu"))
            {
                if (data.get("apdu") instanceof String)
                {
                    String apdu = (String) data.get("apdu");
                    if (data.containsKey("apduLength"))
                    {
                        if (data.get("apduLength") instanceof String)
                        {
                            try {
                                audioController.sendApdu(apdu, Integer.parseInt((String) data.get("apduLength")));
                            } catch (Exception e) {
                                onError(Error.INPUT_INVALID, "");
                            }
                        } else if (data.get("apduLength") instanceof Integer)
                        {
                            audioController.sendApdu(apdu, (Integer) data.get("apduLength"));
                        } else {
                            onError(Error.INPUT_INVALID, "");
                        }
                    } else {
                        audioController.sendApduWithoutLength(apdu);
                    }
                } else {
                    onError(Error.INPUT_INVALID, "");
                }
            } else {
                onError(Error.INPUT_INVALID, "");
            }
            return;
        } else if (bleConnected)
        {
            bluetoothController2.sendApdu(data);
            return;
        }

        // Unlike the other commands, this path has no unplugged-audio check.
        String tlvStr = "";
        int apduLength = 0;

        if (data.containsKey("apdu") && data.get("apdu") instanceof String)
        {
            String apdu = (String) data.get("apdu");
            if (data.containsKey("apduLength"))
            {
                if (data.get("apduLength") instanceof String)
                {
                    try {
                        apduLength = Integer.parseInt((String) data.get("apduLength"));
                    } catch (Exception e) {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    if (!(data.get("apduLength") instanceof Integer))
                    {
                        onError(Error.INPUT_INVALID, "");
                        return;
                    }
                    apduLength = (Integer) data.get("apduLength");
                }
            }

            // An empty APDU or a non-hex string is rejected here.
            if (apdu.length() != 0 && BluetoothUtil.isValidHex(apdu))
            {
                if (data.containsKey("apduLength"))
                {
                    // Records whether the caller gave a length. When it is omitted, 0 goes in the
                    // length field.
                    apduLengthOmitted = false;
                } else {
                    apduLengthOmitted = true;
                }

                commandBuffer.clear();

                if (!BluetoothUtil.isValidHex(apdu))
                {
                    onError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // For example, 261 gives 0x01 0x05. Only the low 16 bits are kept, so 65536 is
                // sent as 0x00 0x00.
                ByteArrayOutputStream command = new ByteArrayOutputStream();
                // 2-byte big-endian APDU length followed by the APDU bytes
                command.write((byte)(apduLength >> 8 & 0xff));
                command.write((byte)(apduLength & 0xff));
                byte[] hex = HexUtil.hexToBytes(apdu);
                command.write(hex, 0, hex.length);
                // No commandPrefix byte precedes this payload.
                if (!sendCommand(new DataPacket((byte)0x78, command.toByteArray())))
                {
                    onError(Error.DEVICE_BUSY, "");
                }
                return;
            }

            onError(Error.INPUT_INVALID, "");
            return;
        }

        onError(Error.INPUT_INVALID, "");
    }

	/**
	 * Audio and Bluetooth links keep their own session. Only the remaining links build the packet
	 * below.
	 */
	public void initSession(String vendorToken) {

		DebugLog.log("[BBDeviceController] [initSession] vendorToken : " + vendorToken);

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.initSession(vendorToken);
		} else if (bleConnected) {
			bluetoothController2.initSession(vendorToken);
		} else {
			if (connectionMode == ConnectionType.AUDIO && !bluetoothReceiver.isAudioPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandBuffer.clear();

			String tlvDataObjList = "";

			String sTlvEmvDFID = "";
			try {
				// The tag DF8303 is sent only when a token is given. With a null or empty token
				// the TLV list stays empty and the packet is just the 3 header bytes.
				if (!(vendorToken == null || vendorToken.equalsIgnoreCase(""))) {
					sTlvEmvDFID = BluetoothUtil.buildTlv(vendorToken, "DF8303");
					if (sTlvEmvDFID == null) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
					tlvDataObjList += sTlvEmvDFID;

				}
			} catch (Exception e1) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			setDeviceId(vendorToken);
			byte[] data = HexUtil.hexToBytes(tlvDataObjList);
			// Packet layout is prefix, 0x00, 0xFA, then the TLV bytes. For example, a 5-byte TLV
			// gives an 8-byte packet.
			byte[] destData = new byte[3 + data.length];
			System.arraycopy(data, 0, destData, 3, data.length);
			destData[0] = commandPrefix;
			destData[1] = 0x00;

			destData[2] = (byte) 0xFA;

			sendCommand(new DataPacket(
					(byte) 80, destData));

		}
	}

	/**
	 * Check if a session is already initialized.
	 *
	 * @return true when a session is already initialized.
	 */
	public boolean isSessionInitialized() {
		DebugLog.log("[BBDeviceController] [isSessionInitialized]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			return audioController.isSessionInitialized();
		} else if (bleConnected) {
			return bluetoothController2.isSessionInitialized();
		} else {
			// On links other than audio and Bluetooth, a non-empty dataHex counts as an
			// initialized session.
			if (dataHex == null) {
				return false;
			}
			return !dataHex.equalsIgnoreCase("");
		}
	}

	public void resetSession() {
		DebugLog.log("[BBDeviceController] [resetSession]");
		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.resetSession();
		} else if (bleConnected) {
			bluetoothController2.resetSession();
		} else {
			clearDeviceId();
		}
	}

	/**
	 * This function is used to start auto configuration process.
	 */
	public void startAudioAutoConfig() {
		DebugLog.log("[BBDeviceController] [startAudioAutoConfig]");
		lazyInit();
		audioController.startAutoConfig();
	}

	/**
	 * This function directly aborts the auto config process.
	 */
	public void cancelAudioAutoConfig() {
		DebugLog.log("[BBDeviceController] [cancelAudioAutoConfig]");
		lazyInit();
		audioController.cancelAutoConfig();
	}

	
	/**
	 * This function sets the audio reader's auto config settings.
	 * 
	 * @param autoConfigSettings audio reader's auto config settings.
	 */
	public void setAudioAutoConfig(String autoConfigSettings) {
		DebugLog.log("[BBDeviceController] [setAudioAutoConfig] settings : " + autoConfigSettings);
		lazyInit();
		audioController.setAutoConfig(autoConfigSettings);
	}

	/**
	 * Reset the audio setting to the default settings.
	 */
	public void resetAudioConfig() {
		DebugLog.log("[BBDeviceController] [resetConfig]");
		lazyInit();
		audioController.resetConfig();
	}

	/**
	 * Start NFC detection.
	 * 
	 * @param data detection parameters; the value under key vasTerminalMode,
	 *             if present, is a {@link BBDeviceController.VASTerminalMode}
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {

		DebugLog.log("[BBDeviceController] [startNfcDetection] data : " + data);

		// The public VASTerminalMode is swapped for the transport's own enum before forwarding. A
		// value of any other type, or one with no mapping, reports INPUT_INVALID.
		if (getConnectionType() == ConnectionType.AUDIO) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode vasTerminalMode;
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception error) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				VASTerminalMode val = vasTerminalMode;
				if (val == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The audio channel takes VASTerminalMode itself, so the value is put back as it is.
				data.put("vasTerminalMode", val);
			}
			audioController.startNfcDetection(data);
		} else if (bleConnected) {
			if (data.containsKey("vasTerminalMode")) {
				VASTerminalMode vasTerminalMode;
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception error) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				DeviceBridge.AppTypeInput val = BluetoothUtil.toVasMode(vasTerminalMode);
				if (val == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", val);
			}
			bluetoothController2.startNfcDetection(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startBarcodeReader() {
		DebugLog.log("[BBDeviceController] [startBarcodeReader]");
		barcodeReader.startBarcodeReader();
	}

	public void stopBarcodeReader() {
		DebugLog.log("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stopBarcodeReader();
	}

	public boolean getBarcode() {
		DebugLog.log("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stop NFC detection.
	 * 
	 * @param data stop parameters
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [stopNfcDetection] data : " + data);
		if (getConnectionType() == ConnectionType.AUDIO)
			audioController.stopNfcDetection(data);
		else if (bleConnected)
			bluetoothController2.stopNfcDetection(data);
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Send and receive NFC command and response with the device.
	 * 
	 * @param data exchange parameters; the value under key readNdefRecord,
	 *             if present, is a {@link ReadNdefRecord}
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		DebugLog.log("[BBDeviceController] [nfcDataExchange] data : " + data);
		
		if (getConnectionType() == ConnectionType.AUDIO) {
			// Hashtable.clone is a shallow copy, so the caller's table keeps its ReadNdefRecord
			// value while the copy carries the converted one.
			Hashtable<String, Object> dataToSend = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataToSend.put("readNdefRecord", (ReadNdefRecord)data.get("readNdefRecord"));
			}
			audioController.nfcDataExchange(dataToSend);
		} else if (bleConnected) {
			Hashtable<String, Object> dataToSend = (Hashtable<String, Object>) data.clone();
			if (data.containsKey("readNdefRecord")) {
				dataToSend.put("readNdefRecord", BluetoothUtil.toNdefRecord((ReadNdefRecord)data.get("readNdefRecord")));
			}
			bluetoothController2.nfcDataExchange(dataToSend);
		} else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Ask the device to power down.
	 */
	public void powerDown() {
		DebugLog.log("[BBDeviceController] [powerDown]");

		if (bleConnected)
			bluetoothController2.powerDown();
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * Put the underlying controller and device into standby
	 */
	public void enterStandbyMode() {
		DebugLog.log("[BBDeviceController] [enterStandbyMode]");

		if (bleConnected)
			bluetoothController2.enterStandbyMode();
		else
			onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Only the Bluetooth link supports LEDs. Each entry whose key starts with ledIndex holds a
	 * sub-table whose mode is converted from LEDMode to the Bluetooth enum.
	 */
	public void controlLED(Hashtable<String, Object> descriptor) {
		DebugLog.log("[BBDeviceController] [controlLED] data : " + descriptor);
		
		if (bleConnected) {
			// Keys are copied to an array and sorted before the loop, so the puts below do not
			// disturb iteration. The sort is by string, so ledIndex10 comes before ledIndex2.
			Object[] keySet = descriptor.keySet().toArray();
			Arrays.sort(keySet);

			for (Object key : keySet) {
				String keyStr = (String) key;
				if (keyStr.startsWith("ledIndex")) {
					Hashtable<String, Object> subdescriptor = (Hashtable<String, Object>) descriptor.get(keyStr);
					if (subdescriptor.containsKey("mode")) {
						LEDMode mode;
						try {
							mode = (LEDMode) subdescriptor.get("mode");
						} catch (Exception error) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						DeviceBridge.LedModeInput val = BluetoothUtil.toLedMode(mode);
						if (val == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						// Sub-tables are converted in place. If a later entry fails, the earlier
						// ones stay converted and nothing is sent.
						subdescriptor.put("mode", val);
						descriptor.put(keyStr,  subdescriptor);
					}
				}
			}
			
			bluetoothController2.controlLED(descriptor);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	void resetBluetoothMode() {
		if (bleConnected)
			bluetoothController2.resetBluetoothMode();
	}

	public void isDeviceHere() {
		DebugLog.log("[BBDeviceController] [isDeviceHere]");

		if (getConnectionType() == ConnectionType.AUDIO) {
			audioController.isDeviceHere();
		} else if (bleConnected) {
			sentToBridge("isDeviceHere", null);
			bluetoothController2.isDeviceHere();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Check if a wired audio device is plugged in.
	 * 
	 * @return true if android device detected a wired headset
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean isAudioDevicePlugged() {
		DebugLog.log("[BBDeviceController] [isAudioDevicePlugged]");
		boolean result = false;
		// From API 23 the attached devices are listed. Only TYPE_WIRED_HEADSET counts, so wired
		// headphones without a microphone report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo devices[];
			devices = am.getDevices(AudioManager.GET_DEVICES_ALL);
	
			for (int i = 0; i < devices.length; i++) {
				final int type = devices[i].getType();

				if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
					result = true;
				}
			}
		} else {
			// Older APIs return early here, so the result log below is skipped.
			AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			return am.isWiredHeadsetOn();
		}

		DebugLog.log("[BBDeviceController] [isAudioDevicePlugged] result : " + result);
		return result;
	}

	public static String getApiVersion() {
		String apiVersion = buildVersionString();
		DebugLog.log("[BBDeviceController] [getApiVersion] versionStr " + apiVersion);
		return apiVersion;
	}

	static String buildVersionString() {
		String str = "3.5.1";
		if ("release".equalsIgnoreCase("debug")) {
			str += " Build : 1378";
		}
		return str;
	}

	/**
	 * A link type that was never set (null) falls through to NONE.
	 */
	public ConnectionMode getConnectionMode() {
		ConnectionMode result = ConnectionMode.NONE;
		if (getConnectionType() == ConnectionType.AUDIO) {
			result =  ConnectionMode.AUDIO;
		} else if (getConnectionType() == ConnectionType.BLUETOOTH_2) {
			result =  ConnectionMode.BLUETOOTH;
		} else if (getConnectionType() == ConnectionType.BLUETOOTH_4) {
			result =  ConnectionMode.BLUETOOTH;
		} else if (getConnectionType() == ConnectionType.NONE) {
			result =  ConnectionMode.NONE;
		} else if (getConnectionType() == ConnectionType.SERIAL) {
			result =  ConnectionMode.SERIAL;
		} else if (getConnectionType() == ConnectionType.USB) {
			result =  ConnectionMode.USB;
		} else {
			result =  ConnectionMode.NONE;
		}

		DebugLog.log("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}

	ConnectionType getConnectionType() {
		return connectionMode;
	}

	/**
	 * Builds a printer command for a bitmap at most 384 dots wide and returns null if it is wider.
	 * Two encodings are built and the shorter one is returned.
	 */
	public static byte[] getImageCommand(Bitmap bmp, int threshold) {
		DebugLog.log("[BBDeviceController] [getImageCommand] bitmap : " + bmp + ", threshold : " + threshold);

		if (bmp.getWidth() > 384) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight()];
		for (int y = 0; y < bmp.getHeight(); y++) {
			// Each row's runs alternate white then black, starting with white. A row that begins
			// with black therefore writes a zero-length white run first.
			boolean previousBinary = false;
			byte[] cmd = HexUtil.hexToBytes("1B2A43"); // ESC*C
			baos.write(cmd, 0, cmd.length);

			// Width is sent low byte first. For example, 384 is sent as 0x80 0x01.
			baos.write((byte) bmp.getWidth());
			baos.write((byte) (bmp.getWidth() >> 8));
			for (int x = 0; x < bmp.getWidth(); x++) {
				int pixel = bmp.getPixel(x, y);
				int alpha = (pixel >> 24) & 0xff;
				int red = (pixel >> 16) & 0xff;
				int green = (pixel >> 8) & 0xff;
				int blue = pixel & 0xff;
				// A pixel prints black only when alpha is at least 50 and the mean of R, G and B
				// is below threshold. For example, (40, 60, 80) has mean 60, which is black at
				// threshold 128.
				if (alpha >= 50 && (red + green + blue) / 3 < threshold) {
					// binary 1
					pixels[x + y * bmp.getWidth()] = 1;
					if (!previousBinary) {
						baos.write((byte) (count & 0xff));
						count = 1;
						previousBinary = true;
					} else {
						count++;
						// A run byte holds at most 255. Longer runs are split by a zero-length run
						// of the other colour, so the alternation holds. For example, 300 white
						// dots become 255, 0, 45.
						if (count > 255) {
							baos.write(0xff);
							baos.write(0);
							count -= 255;
						}
					}
				} else {
					// binary 0
					pixels[x + y * bmp.getWidth()] = 0;
					if (previousBinary) {
						baos.write((byte) (count & 0xff));
						count = 1;
						previousBinary = false;
					} else {
						count++;
						if (count > 255) {
							baos.write(0xff);
							baos.write(0);
							count -= 255;
						}
					}
				}
			}
			// Flushes the last run of the row and resets count, so runs never carry across rows.
			if (count > 0) {
				baos.write((byte) (count & 0xff));
				count = 0;
			}
			baos.write((byte) '\n');
		}
		byte[] byteCommand1 = baos.toByteArray();

		// Second encoding packs 8 rows per byte, column by column, with the top row in bit 7. A
		// height of 10 gives 2 bands, and the second band uses only bits 7 and 6.
		byte[] pixels2 = new byte[bmp.getWidth() * (int) Math.ceil(bmp.getHeight() / 8.0)];
		for (int x = 0; x < bmp.getWidth(); x++) {
			for (int y = 0; y < (int) Math.ceil(bmp.getHeight() / 8.0); y++) {
				for (int b = 0; b < 8; b++) {
					if (y * 8 + b >= bmp.getHeight()) {
						break;
					}
					// byte_num = floor((y*8+b)/8) // takes 8 rows
					// byte_row = (y*8+b) % 8 // each row of the set of 8 rows
					pixels2[x + y * bmp.getWidth()] |= (pixels[x + (y * 8 + b) * bmp.getWidth()] << (7 - b));
				}
			}
		}

		baos.reset();
		for (int l = 0; l < (pixels2.length / bmp.getWidth()); l++) {
			byte[] cmd = HexUtil.hexToBytes("1B2A00"); // ESC * 0x00
			baos.write(cmd, 0, cmd.length);

			baos.write((byte) bmp.getWidth());
			baos.write((byte) (bmp.getWidth() >> 8));
			byte[] line = new byte[bmp.getWidth()];
			System.arraycopy(pixels2, l * bmp.getWidth(), line, 0, line.length);
			baos.write(line, 0, line.length);
			baos.write((byte) '\n');
		}
		byte[] byteCommand2 = baos.toByteArray();

		// When both encodings are the same length, the packed one is returned.
		if (byteCommand1.length < byteCommand2.length) {
			return byteCommand1;
		} else {
			return byteCommand2;
		}
	}

	/**
	 * Returns null when a key is missing, the data is empty, the height is not an integer, a
	 * character has no table entry, the type is neither "39" nor "128", or the pattern is wider
	 * than 384 modules.
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
		DebugLog.log("[BBDeviceController] [getBarcodeCommand] barcodeData : "+ barcodeData);

		String barcodeDataString = barcodeData.get("barcodeDataString");
		String barcodeHeightStr = barcodeData.get("barcodeHeight");
		String barcodeType = barcodeData.get("barcodeType");

		if (barcodeDataString == null || barcodeHeightStr == null || barcodeType == null) {
			return null;
		}
		if (barcodeDataString.equals("")) {
			return null;
		}

		int barcodeHeight;
		try {
			barcodeHeight = Integer.parseInt(barcodeHeightStr);
		} catch (Exception err) {
			return null;
		}

		String barcodeBinaryString = "";
		if (barcodeType.equals("39")) {
			// Code-39 barcode
			String startCharBinaryString = "1001011011010";
			barcodeBinaryString += startCharBinaryString;
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39CharIndex.containsKey(currentChar)) {
					return null;
				}
				int index = BarcodeTables.code39CharIndex.get(currentChar);
				String code39BinaryString = BarcodeTables.code39Patterns[index];
				// A trailing "0" adds one narrow space between Code 39 characters.
				barcodeBinaryString += code39BinaryString + "0";
			}
			String stopCharBinaryString = "100101101101";
			barcodeBinaryString += stopCharBinaryString;
			// 384 modules matches the widest bitmap getImageCommand accepts.
			if (barcodeBinaryString.length() > 384) {
				return null;
			}
			return BluetoothUtil.toBarcodeBytes(barcodeBinaryString, barcodeHeight);
		} else if (barcodeType.equals("128")) {
			// Code-128 barcode
			String startCharBinaryString = "11010010000";
			// 104 is the value of the Code 128 start character used above. Each data symbol adds
			// its value times its 1-based position.
			int checksum = 104;
			barcodeBinaryString += startCharBinaryString;
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128CharIndex.containsKey(currentChar)) {
					return null;
				}
				int index = BarcodeTables.code128CharIndex.get(currentChar);
				String code128BinaryString = BarcodeTables.code128Patterns[index];
				barcodeBinaryString += code128BinaryString;
				checksum += index * (i + 1);
			}
			// The check symbol is the sum mod 103. For example, symbol values 33 and 34 give 104 +
			// 33×1 + 34×2 = 205, and 205 mod 103 = 102.
			String lastVal = BarcodeTables.code128Patterns[(checksum % 103)];
			barcodeBinaryString += lastVal;
			String stopCharBinaryString = "1100011101011";
			barcodeBinaryString += stopCharBinaryString;
			if (barcodeBinaryString.length() > 384) {
				return null;
			}
			return BluetoothUtil.toBarcodeBytes(barcodeBinaryString, barcodeHeight);
		} else {
			return null;
		}
	}

	/**
	 * Get the unicode binary command string from a unicode text data string.
	 *
	 * @param unicodeTextStr unicode text data string.
	 * @return unicode binary command string.
	 */
	public static byte[] getUnicodeCommand(String unicodeTextStr) {
		DebugLog.log("[BBDeviceController] [getUnicodeCommand] s : " + unicodeTextStr);

		// Null input yields an empty array, with no 0x1C 0x55 header.
		if (unicodeTextStr == null) {
			return new byte[0];
		}
		unicodeTextStr = UnicodeEncoder.encode(unicodeTextStr);

		// Each char of the encoded string is written as 2 bytes, high byte first.
		byte[] uniCodeByteArray = new byte[unicodeTextStr.length() * 2];
		for (int j = 0; j < unicodeTextStr.length(); j++) {
			char subChar = unicodeTextStr.charAt(j);
			uniCodeByteArray[j * 2] = (byte) ((subChar >> 8) & 0xFF);
			uniCodeByteArray[j * 2 + 1] = (byte) (subChar & 0xFF);
		}
		byte[] uniCodeByteArray2 = new byte[uniCodeByteArray.length + 4];
		uniCodeByteArray2[0] = (byte) 0x1C;
		uniCodeByteArray2[1] = (byte) 0x55;
		// The length field counts bytes, not chars, and is sent low byte first. For example, 2
		// chars give 04 00. Only the low 16 bits of the length are kept.
		uniCodeByteArray2[2] = (byte) (uniCodeByteArray.length & 0xFF);
		uniCodeByteArray2[3] = (byte) ((uniCodeByteArray.length >> 8) & 0xFF);
		System.arraycopy(uniCodeByteArray, 0, uniCodeByteArray2, 4, uniCodeByteArray.length);

		return uniCodeByteArray2;
	}

	/**
	 * Start serial connection.
	 */
	public void startSerial() {
		DebugLog.log("[BBDeviceController] [startSerial]");
		DebugLog.log("[BBDeviceController] [startSerial] " + android.os.Build.MANUFACTURER + "-" +
				android.os.Build.MODEL + "-" +
				android.os.Build.VERSION.RELEASE);

		// The permission check comes before any state change, so a denied call leaves the link
		// type as it was.
		if (!hasBbposPermission()) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		// Serial can start only from NONE. The state is set to CONNECTING before connect() so that
		// stopSerial refuses while the connection is in progress.
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.SERIAL);
			setConnectionState(ConnectionState.CONNECTING);
			connect();
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		};

	}

	/**
	 * Stop serial connection.
	 */
	public void stopSerial() {
		DebugLog.log("[BBDeviceController] [stopSerial]");

		if (!hasBbposPermission()) {
			onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}

		if (connectionMode == ConnectionType.SERIAL) {
			// Stopping is refused while still connecting. The link type stays SERIAL in that case.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop Serial because Serial is connecting.");
			} else {
				if (bluetoothController2 != null)
					bluetoothController2.stopSerial();
				// The link type returns to NONE even when no Bluetooth controller exists to stop.
				setLinkType(ConnectionType.NONE);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionType.NONE) {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		};
	}

	/**
	 * Start audio.
	 * 
	 * @see #stopAudio()
	 */
	public void startAudio() {
		DebugLog.info("[BBDeviceController] [startAudio]");
		DebugLog.info("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		// The permission check comes before any mode check, so a denied permission leaves the mode
		// unchanged.
		if (!hasAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// The mode is switched to AUDIO before the audio objects are prepared, so any further
			// start or connect call is rejected from this point on.
			setLinkType(ConnectionType.AUDIO);
			// audioHelper is created once and kept across start and stop cycles; stopAudio does
			// not clear it.
			if (audioHelper == null) {
				audioHelper = new ControllerCallbackAdapter(instance);
			}

			lazyInit();

			audioController.startAudio();
			// The bridge's link over the jack (connect's AUDIO branch) carries the audio channel's calls.
			connect();
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Stop audio.
	 * 
	 * @see #startAudio()
	 */
	public void stopAudio() {
		DebugLog.info("[BBDeviceController] [stopAudio]");
		if (!hasAudioPermission()) {
			onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}

		if (connectionMode == ConnectionType.AUDIO) {
			// The session is reset before audio is stopped, and the mode goes back to NONE last,
			// which allows a new start afterwards.
			audioController.resetSession();
			audioController.stopAudio();
			disconnect();
			setLinkType(ConnectionType.NONE);
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionType.NONE) {
			// NONE is reported as an uninitialised link, while other modes are reported as the
			// wrong mode.
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Start USB by connecting USB.
	 * 
	 * @see #stopUsb()
	 */
	public void startUsb() {
		DebugLog.info("[BBDeviceController] [startUsb]");
		DebugLog.info("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		// USB needs API 15 or later and the USB host feature. Otherwise USB_NOT_SUPPORTED is
		// raised whatever the current mode is.
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionType.NONE) {
				setLinkType(ConnectionType.USB);
				// Mode and state are recorded before disconnect() and connect() run, so both run
				// with USB already selected. firmwareVersion is emptied so no value from an
				// earlier link remains.
				setConnectionState(ConnectionState.CONNECTING);
				firmwareVersion = new byte[0];
				disconnect();
				connect();
			} else if (connectionMode == ConnectionType.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
			} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
			} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
			} else if (connectionMode == ConnectionType.USB) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
			} else if (connectionMode == ConnectionType.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
			}
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	/**
	 * Stop USB by disconnecting USB.
	 * 
	 * @see #startUsb()
	 */
	public void stopUsb() {
		DebugLog.info("[BBDeviceController] [stopUsb]");
		if (Build.VERSION.SDK_INT >= 15 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			if (getConnectionType() == ConnectionType.USB) {
				// Stopping is refused while CONNECTING; only an established or idle USB link is
				// disconnected.
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				} else {
					disconnect();
				}
			} else if (connectionMode == ConnectionType.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
			} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
			} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
			} else if (connectionMode == ConnectionType.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
			} else if (connectionMode == ConnectionType.NONE) {
				onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
			}
		} else {
			onError(Error.USB_NOT_SUPPORTED, "");
		}
	}

	/**
	 * Scan for BTv2 devices, and for BTv4 devices where Bluetooth low energy is supported.
	 * 
	 * @param deviceName device name prefixes to scan for.
	 * @param scanTimeout the scan timeout; a negative value is treated as 0.
	 */
	public void startBTScan(String [] deviceName, int scanTimeout) {
		DebugLog.info("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceName) + ", scanTimeout : " + scanTimeout);
		// The Bluetooth permission is checked before the location permission, so a caller missing
		// both sees only the Bluetooth error.
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED,"android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		if (connectionMode == ConnectionType.NONE) {
			// A negative timeout is clamped to 0 before it reaches either scanner.
			if (scanTimeout < 0) {
				scanTimeout = 0;
			}

			// BTv2 scanning always runs. BTv4 scanning is added only on API 18 or later with the
			// LE feature, using the same prefixes and timeout.
			scanBtv2(deviceName, scanTimeout);

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				scanBtv4(deviceName, scanTimeout);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

	private void scanBtv2(String [] deviceNamePrefix, int scanTimeout) {
		// Callers check for NONE before calling, so on that path only this first branch runs.
		if (connectionMode == ConnectionType.NONE) {
			bluetoothController.startScan(deviceNamePrefix, scanTimeout);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}

	}

	/**
	 * Stop scanning for BTv2 and BTv4 devices.
	 */
	public void stopBTScan() {
		DebugLog.info("[BBDeviceController] [stopBTScan]");
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED,"android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		if (connectionMode == ConnectionType.NONE) {
			stopBtv2Scan();

			// The BTv4 scan is stopped under the same API and feature condition that started it.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				stopBtv4Scan();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	/**
	 * Listeners are notified only after the controller has been told to stop.
	 */
	private void stopBtv2Scan() {
		bluetoothController.stopScan();
		notifyBTScanStopped();
	}

	/**
	 * Connect to the specified BT device.
	 *
	 * @param bluetoothDevice the device to connect.
	 * @see #disconnectBT()
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		DebugLog.info("[BBDeviceController] [connectBT] bluetoothDevice : " + BluetoothUtil.describeDevice(bluetoothDevice));
		DebugLog.info("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE + ", API version : " + buildVersionString());

		// An empty address means no stored address is applied to btSession.
		connectBTDevice(bluetoothDevice, "");
	}

	void connectBTDevice(BluetoothDevice bluetoothDevice, String address) {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.NONE) {
			// Scanning is stopped and both sessions are reset before the transport is picked,
			// because either session may be the one used next.
			bluetoothController.stopScan();
			btLeSession.reset();
			btSession.reset();

			// The address is applied only when it is non-null and non-empty. connectBT always
			// passes "", so the public path never enables btSession this way.
			if (address != null && !address.equalsIgnoreCase("")) {
				btSession.setEnabled(true);
				btSession.setAddress(address);
			}

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {}

			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// The transport is chosen from the device type reported by the platform. Classic,
				// dual-mode and unknown types all go over BTv2; only an LE-only device can end up
				// on BTv4.
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBtv2Device(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					// prefer a matching BTv2 device; fall back to BTv4 only when none is found
					BluetoothDevice matchedBTv2Device = bluetoothController.findBondedDevice(bluetoothDevice);

					// When no bonded BTv2 counterpart is found, the LE device itself is connected
					// over BTv4.
					if (matchedBTv2Device == null) {
						connectBtv4(bluetoothDevice);
					} else {
						connectBtv2Device(matchedBTv2Device);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBtv2Device(bluetoothDevice);
				} else {
					connectBtv2Device(bluetoothDevice);
				}
			} else {
				/* BTv4 not supported */
				connectBtv2Device(bluetoothDevice);
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Link type and CONNECTING state are set before the controller connects. From here on, every
	 * other start or connect call is rejected until the mode returns to NONE.
	 */
	private void connectBtv2Device(BluetoothDevice bluetoothDevice) {
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.BLUETOOTH_2);
			setConnectionState(ConnectionState.CONNECTING);
			bluetoothController.connect(bluetoothDevice);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}

	/**
	 * Connect to the specified BTv2 device with bluetoothSocket.
	 * 
	 * @param bluetoothDevice the device to connect.
	 * @param bluetoothSocket to connect to.
	 * @see #disconnectBT()
	 * @see #startBTScan(java.lang.String[], int)
	 */
	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		DebugLog.debug("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);
		// This path sets the link type to BLUETOOTH_2 but does not set the connection state to
		// CONNECTING, unlike connectBtv2Device.
		if (connectionMode == ConnectionType.NONE) {
			setLinkType(ConnectionType.BLUETOOTH_2);
			bluetoothController.connectWithSocket(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionType.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Disconnect bluetooth (both BTv2 and BTv4) device.
	 * 
	 * @see #connectBT(android.bluetooth.BluetoothDevice)
	 */
	public void disconnectBT() {
		DebugLog.info("[BBDeviceController] [disconnectBT]");
		disconnectBTInternal();
	}

	/**
	 * Shared disconnect logic without the log line; the public disconnectBT only adds logging in
	 * front of it.
	 */
	public void disconnectBTInternal() {
		if (!hasBluetoothPermission()) {
			onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		}

		if (connectionMode == ConnectionType.BLUETOOTH_2) {
			// Disconnecting is refused while the link is still CONNECTING; the caller must wait
			// for the attempt to finish.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
			} else {
				stopBtv2();
			}
		} else if (connectionMode == ConnectionType.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionType.BLUETOOTH_4) {
			// On devices without API 18 or the LE feature, a BLUETOOTH_4 mode falls through here
			// with no disconnect and no error.
			if (Build.VERSION.SDK_INT >= 18 && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (getConnectionState() == ConnectionState.CONNECTING) {
					onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect Bluetooth because Bluetooth is connecting.");
				} else {
					disconnectBtv4();
				}
			}
		} else if (connectionMode == ConnectionType.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionType.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}
	
	
	private class AudioDetectionReceiver extends BroadcastReceiver {
    
    private BBDeviceController owner;
    private boolean audioPlugged;
    BBDeviceController logger;
    
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
        int state = intent.getExtras().getInt("state");
        int microphone = intent.getExtras().getInt("microphone");
        // A headset counts as plugged only when both "state" and "microphone" are non-zero, so a
        // plug without a microphone is handled as an unplug and mutes the music stream.
        audioPlugged = (state!=0 && microphone!=0) ? true : false;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        
        if (audioPlugged) {
          owner.onAudioDevicePlugged();

          // Per-model amount taken off the maximum music volume. With a maximum of 15 and an
          // offset of 2, the stream is set to 13. Models not listed use the full maximum. The
          // value is final so the delayed tasks below can capture it.
          final int VOLUME_OFF_SET;

          if (android.os.Build.MODEL.equalsIgnoreCase("HTC One")){
            VOLUME_OFF_SET = 4;
          } else if (android.os.Build.MODEL.equalsIgnoreCase("HYUNDAI H6")){
            VOLUME_OFF_SET = 3;
          } else if (android.os.Build.MODEL.equalsIgnoreCase("milestone")||
              android.os.Build.MODEL.equalsIgnoreCase("mb860")||
              android.os.Build.MODEL.equalsIgnoreCase("DROID RAZR")||
              android.os.Build.MODEL.equalsIgnoreCase("droid2")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3100")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3110")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P3113")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-S5570I")||
              android.os.Build.MODEL.equalsIgnoreCase("ME525+"))  {
            VOLUME_OFF_SET = 2;
          } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("motorola")||
              android.os.Build.MODEL.equalsIgnoreCase("Galaxy Nexus")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-P7510")||
              android.os.Build.MODEL.equalsIgnoreCase("U9500")||
              android.os.Build.MODEL.equalsIgnoreCase("T9200")||
              android.os.Build.MODEL.equalsIgnoreCase("MT870")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9300")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9500")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-I9505")||
              android.os.Build.MODEL.equalsIgnoreCase("GT-S7568")||
              android.os.Build.MODEL.equalsIgnoreCase("ZTE N881E")||
              android.os.Build.MODEL.equalsIgnoreCase("XT1058")||
              android.os.Build.MODEL.equalsIgnoreCase("HTC One_M8")){
            VOLUME_OFF_SET = 1;
          } else {
            VOLUME_OFF_SET = 0;
          }
          
          // GT-I8250 also matches the offset-2 list above, so its delayed task lowers the volume
          // by 2.
          if (android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                // This task runs on the main looper through the static handler, so the 50 ms sleep
                // and the volume change happen on the main thread, after onReceive returns.
                handler.post(new Runnable() {
                  public void run() {
                  try {
                    Thread.sleep(50);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }

                  int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                  volume = volume-VOLUME_OFF_SET;
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                  logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)");
                }
              });
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SPH-D600")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M830")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                // These models get a 300 ms delay on a separate thread, so onReceive returns
                // before the volume is changed.
                new Thread(new Runnable() {
                    public void run() {
                    try {
                      Thread.sleep(300);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }

                    int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    volume = volume-VOLUME_OFF_SET;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)");
                  }
                }).start();
              } else {
                // On all other models the 50 ms wait blocks the thread running onReceive before
                // the volume is set.
                try {
                  Thread.sleep(50);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }

                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volume = volume-VOLUME_OFF_SET;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)");
              }
        } else {
          owner.onAudioDeviceUnplugged();

          if (android.os.Build.MODEL.equalsIgnoreCase("SPH-D600")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M830")||
              android.os.Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                // On unplug these models also get the 300 ms delay on a separate thread. All other
                // models are muted at once.
                new Thread(new Runnable() {
                    public void run() {
                    try {
                      Thread.sleep(300);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
                  }
                }).start();
              } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                logger.log("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
              }
        }
      }
    }
    
    private boolean isAudioPlugged() {
      return audioPlugged;
    }
	}
  
  private void stopBtv2() {
    if(connectionMode==ConnectionType.BLUETOOTH_2) {
      // bluetoothController2 is released only when bleConnected is true. The disconnect
      // notification and the reset to NONE happen either way.
      if(bleConnected) {
        bluetoothController2.stop();
        bluetoothController2 = null;
      }
      bluetoothController.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
      setLinkType(ConnectionType.NONE);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
    }
    else {
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
    }
  }
	
	
	@Deprecated
  private void scanBtv4(String[] serviceUUIDs, int timeout) {

    // Scanning is allowed only while no link is active. If connectionMode matches none of these
    // values, the call does nothing and reports no error.
    if(connectionMode==ConnectionType.NONE) {
	  	// BLE requires API 18 or higher and the BLE system feature. If either is missing, the call
	  	// reports BTV4_NOT_SUPPORTED and returns before scanning.
	  	if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
	  		onError(Error.BTV4_NOT_SUPPORTED,"");
	      return;
	  	}
      bluetoothController.scan(serviceUUIDs, timeout);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while audio is started");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth 2.0 is connected");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while bluetooth low energy is connected");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while serial is connected");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv4 while USB is connected");
    }
  }
  
  @Deprecated
  private  void startBtv4Scan() {

  	if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
  		onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED,"");
      return;
  	}
  	
  	bluetoothController.startScan();
  	// Runs only after the scan has been started.
  	postEmptyTask();
  }

  
  @Deprecated
	private void connectBtv4(BluetoothDevice bleDev) {

		if (connectionMode == BBDeviceController.ConnectionType.NONE) {

			if (Build.VERSION.SDK_INT < 18
					|| appContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE) == false) {
				onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
				return;
			}

			// Link type and CONNECTING are set before scanning and connecting, so a second call
			// made meanwhile sees BLUETOOTH_4 and is rejected.
			this.setLinkType(BBDeviceController.ConnectionType.BLUETOOTH_4);
			this.setConnectionState(BBDeviceController.ConnectionState.CONNECTING);
			
			bluetoothController.startScan();
			bluetoothController.connect(bleDev);
		} else {

			if (connectionMode == BBDeviceController.ConnectionType.AUDIO) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while audio is started");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_2) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
								"Cannot connect bluetooth low energy while bluetooth 2.0 is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_4) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy again while bluetooth low energy is connected");
			} else if (connectionMode == BBDeviceController.ConnectionType.SERIAL) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while serial is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.USB) {
				this.onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while USB is connected");

			}
		}
	}


  public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object finishedSemaphore) {
    DebugLog.log("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + finishedSemaphore);

		if (connectionMode == BBDeviceController.ConnectionType.NONE) {

			if (Build.VERSION.SDK_INT < 18
					|| appContext.getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE) == false) {
				onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED, "");
				return;
			}

			// Marks the link as BLUETOOTH_4 before handing over an existing GATT connection and
			// its stream, so later calls see BLE as the active mode.
			setLinkType(BBDeviceController.ConnectionType.BLUETOOTH_4);
			bluetoothController.handleGatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, finishedSemaphore);
		} else {

			if (connectionMode == BBDeviceController.ConnectionType.AUDIO) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while audio is started");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_2) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
								"Cannot connect bluetooth low energy while bluetooth 2.0 is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.BLUETOOTH_4) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy again while bluetooth low energy is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.SERIAL) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while serial is connected");

			} else if (connectionMode == BBDeviceController.ConnectionType.USB) {
				onError(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
						"Cannot connect bluetooth low energy while USB is connected");

			}
		}
	}

  public void internalFunction3(String fixedData) {
    DebugLog.log("[BBDeviceController] [internalFunction3] command : " + fixedData);
    // Audio and connected Bluetooth paths pass the string on as is. The null, empty and hex checks
    // below apply only to the packet path.
    if(getConnectionType() == ConnectionType.AUDIO) {
      audioController.sendCommand(fixedData);
      return;
    }
    if (bleConnected) {
      bluetoothController2.sendSPoCCommand(fixedData);
      return;
    }
    
    if (connectionMode==ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged()==false) {
      onNoAudioDeviceDetected();
      return;
    }
    
    if(fixedData==null || fixedData.equals("")) {
      onError(Error.INPUT_INVALID, "");
      return;
    }
    else if(BluetoothUtil.isValidHex(fixedData)==false) {
      onError(Error.INPUT_INVALID, "Invalid HEX string");
      return;
    }
    else {
      
      // The packet payload is the prefix byte followed by the decoded hex. For example, "0102"
      // gives [commandPrefix, 0x01, 0x02], sent with command byte -112.
      ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
      dataBuffer.write(commandPrefix);
      byte[] hexByteArray = HexUtil.hexToBytes(fixedData);
      dataBuffer.write(hexByteArray, 0, hexByteArray.length);
      BaseCommand dp = new DataPacket((byte) -112, dataBuffer.toByteArray());
      // sendCommand returning false is reported as DEVICE_BUSY, and nothing is queued.
      if(sendCommand(dp)==false) {
        onError(Error.DEVICE_BUSY, "");
      }
    }
  }

  public void internalFunction4() {
    DebugLog.log("[BBDeviceController] [internalFunction4]");
    
    if(getConnectionType() == ConnectionType.AUDIO) {
      audioController.cancel();
      return;
    }
    if (bleConnected) {
      bluetoothController2.sendCancel();
      return;
    }
    
    if (connectionMode==ConnectionType.AUDIO && bluetoothReceiver.isAudioPlugged()==false) {
      onNoAudioDeviceDetected();
      return;
    }
    
    // The buffer is cleared and isListening is set before the cancel packet goes out, so any reply
    // is read against an empty buffer. The packet is command byte 8 with only the prefix byte as
    // payload. Its send result is not checked.
    commandBuffer.clear();
    isListening = true;
    BaseCommand dp = new DataPacket((byte) 8, new byte[] {commandPrefix});
    sendCommand(dp);
  }
  
  void disconnectBtv4() {
    if(connectionMode==ConnectionType.BLUETOOTH_4) {
  		// The support check comes first even in BLUETOOTH_4 mode. If it fails, the link type stays
  		// BLUETOOTH_4.
  		if (Build.VERSION.SDK_INT < 18 || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
  			onError(BBDeviceController.Error.BTV4_NOT_SUPPORTED,"");
  			return;
  		}
      
      // The second controller is stopped only when bleConnected is true. The BLE controller is
      // always closed, and the mode returns to NONE.
      if(bleConnected) {
        bluetoothController2.stop();
        bluetoothController2.disconnect();
        bluetoothController2 = null;
        bleConnected = false;
      }
  		bluetoothController.close();
      setLinkType(ConnectionType.NONE);
    }
    else if(connectionMode==ConnectionType.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
    }
    else if(connectionMode==ConnectionType.BLUETOOTH_2) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
    }
    else if(connectionMode==ConnectionType.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
    }
    else if(connectionMode==ConnectionType.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
    }
    else {
      onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
    }
  }
  
  public void setDetectAudioDevicePlugged(boolean detect) {
    DebugLog.info("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detect);
    // lazyInit runs before audioController is used, because that field starts out null.
    lazyInit();
    audioController.setDetectEnabled(detect);
  }
  
  public boolean getDetectAudioDevicePlugged() {
    // lazyInit runs before audioController is used, because that field starts out null.
    lazyInit();
    boolean detectEnabled = audioController.isDetectEnabled();
    DebugLog.info("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + detectEnabled);
    return detectEnabled;
  }

  public static Hashtable<String, String> decodeTlv(String tlv) {
    DebugLog.info("[BBDeviceController] [decodeTlv] tlv : " + tlv);
    return TlvDecoder.decode(tlv);
  }

  public static String encodeTlv(Hashtable<String, String> data) {
    DebugLog.info("[BBDeviceController] [encodeTlv] data : " + data);
    // TLV encoding is delegated to the static helper on the bbdevice001 controller.
    return DeviceBridge.encodeHashtable(data);
  }
  
  public static void setDebugLogEnabled(boolean enabled) {
    DebugLog.info("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + enabled);
    // Passes the static instance, which stays null until it is assigned. The audio EMV logging
    // uses the same flag.
    DebugLog.setEnabled(enabled, instance);
  }
  
  public static boolean isDebugLogEnabled() {
    boolean debugLogEnabled = DebugLog.isDebugLogEnabled();
    DebugLog.info("[BBDeviceController] [isDebugLogEnabled] result : " + debugLogEnabled);
    return debugLogEnabled;
  }
  
	 boolean hasLocationPermission()
	{
		// Below API 23 this always returns true. From API 23 on, either coarse or fine location is
		// enough.
		if (Build.VERSION.SDK_INT >= 23){

				//for android 6.0 & upper: either location permission is enough
				if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
				{
					return false;
				}

		}
		
		return true;
	}
	
	
	
	 boolean hasBluetoothPermission()
		{
			
			boolean granted = true;
			// Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Missing either one returns
			// false.
			if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.BLUETOOTH)!=PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
			}
			else if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.BLUETOOTH_ADMIN)!=PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
			}
			
			if (!granted)
			{
				return false;
			}
			
			return true;
		}
	 
	 boolean hasAudioPermission()
	 {
	 	boolean granted = true;
	 	
	 	if (ContextCompat.checkSelfPermission(BBDeviceController.appContext, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)
	    {
	    	granted = false;
	    }
	 	return granted;
	 }
	 
	 boolean hasBbposPermission(){
	 	
	 	// Below API 21 the custom permission is treated as granted without checking.
	 	if (Build.VERSION.SDK_INT < 21) {
	 				return true;
	 	}
		
		return !(ContextCompat.checkSelfPermission(appContext, "android.permission.BBPOS") != PackageManager.PERMISSION_GRANTED);
	 }


	void forwardToOta(final boolean x, final String y){

		if (hasOtaController){
			// The OTA call runs later on the main thread. Any Throwable it raises is dropped, so
			// the caller never learns of a failure.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null,null).internalFunction1(x, y);
					} catch (Throwable r) {
					}
				}
			});
		}
	
	}


	void resetResponse(String instruction, boolean x) {

		// Command state is always reset before the instruction is sent. The session is cleared
		// only when x is false.
		commandState.reset();
		if (x == false) {
			btSession.clear();
		}
		sendSPoCCommand(instruction);
	}
	
	void sendCommandToPinCvm(Context context, int command,String single_cmd) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		
		// The controller class is looked up through classLoader on every call, so classLoader must
		// be set first. Reflection failures reach the caller as the declared exceptions.
		Class clazz = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
	
		// getInstance is static, so it is invoked with a null receiver. setAccessible allows
		// non-public methods to be called.
		Method method = clazz.getDeclaredMethod("getInstance", Context.class);
		method.setAccessible(true);
		Object instance = method.invoke(null, context);
		
		Method method2 = clazz.getDeclaredMethod("internalFunction2CommandToPinCVM", int.class,String.class);
		method2.setAccessible(true);
		method2.invoke(instance, command,single_cmd);
		
	}
	
	void sendDataToPinCvm(Context context, String developerData) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		
		Class clazz = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
	
		Method method = clazz.getDeclaredMethod("getInstance", Context.class);
		method.setAccessible(true);
		Object instance = method.invoke(null, context);
		Method method2 = clazz.getDeclaredMethod("internalFunction1DataExchangeFromBBDeviceToPinCVM", String.class);
		method2.setAccessible(true);
		method2.invoke(instance, developerData);
	}

    static final Hashtable<String, Integer> stringCodeTable = new Hashtable<>();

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

        /**
         * The controller delivers read results as a table (tag to value, or to the status when the
         * tag failed). A listener overrides this form or the (status, value) form below; each
         * default hands the result to the other, so a listener must override at least one.
         */
        default void onReturnReadTerminalSettingResult(Hashtable<String, Object> readTerminalSettingResult) {
            for (Object value : readTerminalSettingResult.values()) {
                if (value instanceof TerminalSettingStatus) {
                    onReturnReadTerminalSettingResult((TerminalSettingStatus) value, null);
                } else {
                    onReturnReadTerminalSettingResult(TerminalSettingStatus.SUCCESS, (String) value);
                }
            }
        }

        /** One read result as status and value; the table form uses the key "Unknown DOL" as the controller does. */
        default void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {
            Hashtable<String, Object> result = new Hashtable<String, Object>();
            result.put("Unknown DOL", status == TerminalSettingStatus.SUCCESS ? value : status);
            onReturnReadTerminalSettingResult(result);
        }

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

	// ---- Members the link and bridge classes of this package call ----

	/** Read by BtGattCallback: while set, LE notifications bypass the framing into the raw buffer. */
	static boolean rawMode = false;

	/** The LE link dropped while in raw mode: raw mode ends; the disconnect itself is reported next. */
	void onRawModeDisconnected() {
		DebugLog.info("[BBDeviceController] [onRawModeDisconnected]");
		rawMode = false;
	}

	/** Status update for the OTA controller, as forwardToOta gives it. */
	void update(boolean isError) {
		forwardToOta(isError, "");
	}

	/** Stops the BTv4 (LE) scan with the scanner that BluetoothManager started it on. */
	private void stopBtv4Scan() {
		if (Build.VERSION.SDK_INT >= 21 && bluetoothController.useLeScanner) {
			if (bluetoothController.leScanner != null) {
				bluetoothController.leScanner.stopScan(bluetoothController.scanCallback);
			}
		} else {
			bluetoothController.bluetoothAdapter.stopLeScan(bluetoothController.leScanCallback);
		}
	}

	/** Classic discovery saw a named device; no listener callback takes it, so it is logged. */
	void onDeviceFound() {
		DebugLog.debug("[BBDeviceController] [onDeviceFound]");
	}

	/** Discovery found the device to connect to: the link is now connecting. */
	static void onDeviceMatched() {
		connectionState = ConnectionState.CONNECTING;
	}

	/** Discovery ended without a matching device. */
	static void onDiscoveryFinished() {
		instance.onBTv2DeviceNotFound();
		instance.notifyBTScanStopped();
	}

	// ---- Sinks of DeviceEventForwarder (bridge events); each reaches the listener on the main thread ----

	void notifySignatureVerificationTamperAlert() { onError(Error.TAMPER, "Signature verification tamper alert"); }
	void notifyDeviceLocked() { onError(Error.PCI_ERROR, "Device locked"); }
	void notifyDeviceUnlocked() { onDeviceHere(true); }
	void notifySleepModeEntered() { onEnterStandbyMode(); }
	void notifySleepModeExited() { onDeviceHere(true); }
	void notifyTamperDetected() { onError(Error.TAMPER, "Tamper detected"); }
	void notifySessionTimeout() { onSessionError(SessionError.INVALID_SESSION, "Session timeout"); }
	void notifySelectionResult(int selectedAccount) { onReturnAccountSelectionResult(AccountSelectionResult.SUCCESS, selectedAccount); }
	void notifyAmountConfirmResult(boolean isConfirmed) { onReturnAmountConfirmResult(isConfirmed); }
	/** The amount the cardholder keyed in on the reader. */
	void notifyAmount(double amount) { onReturnAmount(table("amount", java.math.BigDecimal.valueOf(amount).toPlainString())); }
	/** The reader asks for the terminal time (the bridge raises the request as onReturnTerminalTime). */
	void notifyTerminalTime(String terminalTime) { onRequestTerminalTime(); }
	void notifyWaitingForCard(CheckCardMode mode) { onWaitingForCard(mode); }
	void notifyCheckCardResult(CheckCardResult result, Hashtable<String, String> data) { onReturnCheckCardResult(result, data); }
	void notifyPinEntryResult(PinEntryResult result, Hashtable<String, String> data) { onReturnPinEntryResult(result, data); }
	void notifyPhoneEntryResult(PhoneEntryResult result, String phoneNumber) { onReturnPhoneNumber(result, phoneNumber); }
	void notifyPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) { onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength); }
	void notifyPowerOffIccResult(boolean isSuccess) { onReturnPowerOffIccResult(isSuccess); }
	void notifyPrintResult(PrintResult result) { onReturnPrintResult(result); }
	void notifyError(Error error, String message) { onError(error, message); }
	void notifyBluetoothConnectionFailed() { onError(Error.FAIL_TO_START_BT, "Bluetooth connection failed"); }
	/** Once the audio channel is made it reports the jack itself, so the bridge's report would come twice. */
	void notifyAudioDevicePlugged() { if (audioController == null) onAudioDevicePlugged(); }
	void notifyAudioDeviceUnplugged() { if (audioController == null) onAudioDeviceUnplugged(); }
	void notifyAudioInterrupted() { onError(Error.COMM_ERROR, "Audio interrupted"); }
	void notifyUsbDisconnected() { onUsbDisconnected(); }
	void notifyRequestSetAmount() { onRequestSetAmount(); }
	void notifyRequestFinalConfirm() { onRequestFinalConfirm(); }
	void notifyClearDisplay() { onRequestClearDisplay(); }
	void notifyPrintDataEnd() { onPrintDataEnd(); }
	void notifyPrintDataCancelled() { onPrintDataCancelled(); }
	void notifyPrintDataRequest(int index, boolean isReprint) { onRequestPrintData(index, isReprint); }
	void notifyPowerDown() { onPowerDown(); }
	void notifyPowerButtonPressed() { onPowerButtonPressed(); }
	void notifyCancelResult(boolean isSuccess) { onReturnCancelCheckCardResult(isSuccess); }
	void notifyBatchData(String tlv) { onReturnBatchData(tlv); }
	void notifyBatteryLow(BatteryStatus status) { onBatteryLow(status); }
	void notifyDeviceInfo(Hashtable<String, String> deviceInfo) { onReturnDeviceInfo(deviceInfo); }
	void notifyDisplayText(DisplayText text) { onRequestDisplayText(text); }
	void notifyPinEntryRequest(PinEntrySource source) { onRequestPinEntry(source); }
	void notifySelectApplication(ArrayList<String> applications) { onRequestSelectApplication(applications); }
	void notifySerialConnected() { onSerialConnected(); }
	void notifySerialDisconnected() { onSerialDisconnected(); }
	void notifyApduResult(boolean isSuccess, Hashtable<String, Object> data) { onReturnApduResult(isSuccess, data); }
	void notifyCmdApduResult(boolean isSuccess, Hashtable<String, Object> data) { onReturnApduResult(isSuccess, data); }
	void notifyTransparentIccOperationResult(boolean isSuccess, Hashtable<String, Object> data) { onReturnApduResult(isSuccess, data); }
	void notifyEmvData(Hashtable<String, String> emv) { onReturnEmvCardDataResult(true, encodeTlv(emv)); }
	void notifyEncryptedDukptData(Hashtable<String, String> data) { onReturnEncryptDataResult(true, data); }
	void notifyDecryptResult(boolean isSuccess, Hashtable<String, String> data) { onReturnEncryptDataResult(isSuccess, data); }
	void notifyEncryptTrackResult(boolean isSuccess, Hashtable<String, String> data) { onReturnEncryptDataResult(isSuccess, data); }
	void notifyPinEntryDataResult(boolean isSuccess, Hashtable<String, String> data) { onReturnEncryptPinResult(isSuccess, data); }
	void notifyExpressDataResult(boolean isSuccess, Hashtable<String, String> data) { onReturnNfcDataExchangeResult(isSuccess, data); }
	void notifyExpressResult(boolean isSuccess, Hashtable<String, String> data) { onReturnNfcDataExchangeResult(isSuccess, data); }
	/**
	 * The bridge call whose answer comes back through an event it shares with others (enable,
	 * disable, set, setting, request and report results), and the table it sent; each is read once.
	 */
	private static String bridgeCall = "";
	private static Hashtable<String, String> bridgeSent = new Hashtable<String, String>();
	private static void sentToBridge(String call, Hashtable<String, String> data) {
		bridgeCall = call;
		bridgeSent = data == null ? new Hashtable<String, String>() : data;
	}
	private static String takeBridgeCall() {
		String call = bridgeCall;
		bridgeCall = "";
		return call;
	}
	void notifyEnableResult(boolean isSuccess) {
		if (takeBridgeCall().equals("enableAccountSelection")) { onReturnEnableAccountSelectionResult(isSuccess); } else { onReturnEnableInputAmountResult(isSuccess); }
	}
	void notifyDisableResult(boolean isSuccess) {
		if (takeBridgeCall().equals("disableAccountSelection")) { onReturnDisableAccountSelectionResult(isSuccess); } else { onReturnDisableInputAmountResult(isSuccess); }
	}
	void notifyVerifyResult(boolean isSuccess, String ksn) { onReturnInjectSessionKeyResult(isSuccess, table("ksn", ksn)); }
	void notifyKeyInjectDataResult(String result) { onReturnInjectSessionKeyResult(true, table("data", result)); }
	void notifyKsn(String ksn) { postDeviceInfo("ksn", ksn); }
	void notifyRequestResult(boolean requested) {
		if (takeBridgeCall().equals("isDeviceHere")) { onDeviceHere(requested); } else { onReturnAmountConfirmResult(requested); }
	}
	void notifySetResult(boolean isSuccess) {
		String call = takeBridgeCall();
		Hashtable<String, TerminalSettingStatus> statuses = new Hashtable<String, TerminalSettingStatus>();
		for (String key : bridgeSent.keySet()) {
			statuses.put(key, isSuccess ? TerminalSettingStatus.SUCCESS : TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
		}
		if (call.equals("updateGprsSettings")) {
			onReturnUpdateGprsSettingsResult(isSuccess, statuses);
		} else if (call.equals("updateWiFiSettings")) {
			onReturnUpdateWiFiSettingsResult(isSuccess, statuses);
		} else if (call.equals("updateCapk")) {
			onReturnUpdateCAPKResult(isSuccess);
		} else {
			onReturnUpdateTerminalSettingResult(isSuccess ? TerminalSettingStatus.SUCCESS : TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY);
		}
	}
	void notifySettingResult(boolean isError, String message) {
		DebugLog.debug("[BBDeviceController] [notifySettingResult] isError : " + isError + ", message : " + message);
		String call = takeBridgeCall();
		if (call.equals("readGprsSettings") || call.equals("readWiFiSettings")) {
			Hashtable<String, Object> settings = new Hashtable<String, Object>();
			for (String line : message.split("\n")) {
				if (line.indexOf('=') > 0) {
					settings.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}
			if (call.equals("readGprsSettings")) {
				onReturnReadGprsSettingsResult(!isError, settings);
			} else {
				onReturnReadWiFiSettingsResult(!isError, settings);
			}
			return;
		}
		if (call.equals("findCAPKLocation")) {
			onReturnCAPKLocation(isError ? "" : message.trim());
			return;
		}
		onReturnUpdateTerminalSettingResult(isError ? TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY : TerminalSettingStatus.SUCCESS);
	}
	void notifyResetResult(boolean isSuccess) {
		if (isSuccess) {
			onDeviceReset();
		} else {
			onError(Error.UNKNOWN, "Reset failed");
		}
	}
	void notifyCardDetected(boolean cardDetected, String cardType) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		if (cardType != null) {
			data.put("cardType", cardType);
		}
		onReturnNfcDetectCardResult(cardDetected ? NfcDetectCardResult.CARD_DETECTED : NfcDetectCardResult.WAITING_FOR_CARD, data);
	}
	void notifyTransparentMsrState(boolean isOn) {
		if (isOn) {
			onWaitingForCard(CheckCardMode.SWIPE);
		} else {
			onReturnCancelCheckCardResult(true);
		}
	}
	void notifyTransparentMsrOperationResult(String trackData) { onReturnCheckCardResult(CheckCardResult.MSR, table("data", trackData)); }
	void notifyTransactionDataList(List<CAPK> capks) { onReturnCAPKList(capks); }
	/** The reader's audio output started or stopped; no listener callback carries it, so it is logged. */
	void notifyAudioStateChanged(boolean playing) { DebugLog.debug("[BBDeviceController] [audioStateChanged] " + playing); }
	void notifyFskAudioStateChanged(boolean playing) { DebugLog.debug("[BBDeviceController] [fskAudioStateChanged] " + playing); }
	void notifyBluetoothConnected(BluetoothDevice device) {
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			reconnectBluetooth(device);
		} else {
			connectBluetooth(device);
		}
	}
	void notifyBluetoothDisconnected(BluetoothDevice device) {
		if (connectionMode == ConnectionType.BLUETOOTH_4) {
			notifyBTDisconnectedV4();
		} else {
			notifyBTDisconnected();
		}
	}
	void notifyTransactionData(CAPK capk) { onReturnCAPKDetail(capk); }
	void notifyTagStatus(TerminalSettingStatus status) { onReturnUpdateTerminalSettingResult(status); }
	void notifyTagStatusData(TerminalSettingStatus status, String value) { dispatchReadTerminalSetting(status, value); }
	void notifyEmvTagData(Hashtable<String, String> tags) { onReturnEmvCardDataResult(true, encodeTlv(tags)); }
	void notifyNfcDataResult(boolean isSuccess, Hashtable<String, String> data) { onReturnNfcDataExchangeResult(isSuccess, data); }
	void notifyNfcExchangeResult(boolean isSuccess, Hashtable<String, String> data) { onReturnNfcDataExchangeResult(isSuccess, data); }
	void notifyHardwareStatus(AudioAutoConfigError status) { onAudioAutoConfigError(status); }
	void notifyErrorInfo(SessionError error, String message) { onSessionError(error, message); }
	void notifyResultData(NfcDetectCardResult result, Hashtable<String, Object> data) { onReturnNfcDetectCardResult(result, data); }
	/** The reader asks for a sound count times: the listener is asked for the tone each time. */
	void notifyPlaySound(ContactlessStatusTone tone, int count) {
		for (int i = 0; i < Math.max(count, 1); i++) {
			onRequestProduceAudioTone(tone);
		}
	}
	void notifyInterfaceStatus(ContactlessStatus status) { onRequestDisplayLEDIndicator(status); }
	/** Image data (signature) has no listener callback; it is logged. */
	void notifyImageData(Bitmap image) { DebugLog.debug("[BBDeviceController] [imageData] " + image); }
	/** The card number getEmvCardNumber asked the bridge for. */
	void handleCardNumberResult(CheckCardResult result, String cardNumber) { onReturnEmvCardNumber(result != CheckCardResult.NO_CARD, cardNumber); }
	void handleOnlineProcessRequest(String tlv) { onRequestOnlineProcess(tlv); }

	/** The bridge let go of its USB link: no bridge stays open and the link is idle. */
	static void releaseUsbDevice() {
		if (bluetoothController2 != null) {
			instance.disconnect();
		}
		connectionState = ConnectionState.IDLE;
	}
	static void handleUsbConnected() { instance.onUsbConnected(); }
	static void handleUsbStateChanged() { instance.onDeviceHere(connectionMode == ConnectionType.USB && bleConnected); }
	static void handlePinReceived(String pin) { instance.onReturnPinEntryResult(PinEntryResult.ENTERED, table("pin", pin)); }
	static void handleInjectKeyResult(boolean isSuccess, String ksn) { instance.onReturnInjectSessionKeyResult(isSuccess, table("ksn", ksn)); }
	/** The bridge answers both report calls with this one event: getEmvReport's carries the report's TLV. */
	static void handleEmvReport(Hashtable<String, String> report) {
		if (takeBridgeCall().equals("getEmvReport")) { instance.onReturnEmvReport(report.get("tlv")); } else { instance.onReturnEmvReportList(report); }
	}
	/** The AID's parameters, one "name=value" line each. */
	static void handleReadAidResult(String[] aids) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		for (String line : aids) {
			if (line.indexOf('=') > 0) {
				result.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
		instance.onReturnReadAIDResult(result);
	}
	static void handleUpdateAidResult(String[] aids) {
		Hashtable<String, TerminalSettingStatus> result = new Hashtable<String, TerminalSettingStatus>();
		for (String aid : aids) {
			result.put(aid, TerminalSettingStatus.SUCCESS);
		}
		instance.onReturnUpdateAIDResult(result);
	}

	// ---- Sinks of ControllerCallbackAdapter (audio channel events) ----

	void handleError(Error error, String message) { onError(error, message); }
	// An auto-config run that ended, or found no reader, gives the jack back to the bridge (route).
	void handleAudioAutoConfigError(AudioAutoConfigError error) { audioController.route(true); onAudioAutoConfigError(error); }
	void handleAudioLevelChanged(double percentage) { onAudioAutoConfigProgressUpdate(percentage); }
	void handleBatteryStatusChanged(BatteryStatus status) { onBatteryLow(status); }
	void handleCheckCardMode(CheckCardMode mode) { onWaitingForCard(mode); }
	void handleCheckCardResult(CheckCardResult result, Hashtable<String, String> data) { onReturnCheckCardResult(result, data); }
	void handleTransactionResult(TransactionResult result, Hashtable<String, String> data) { notifyTransactionResult(result, data); }
	void handleDisplayText(DisplayText text) { onRequestDisplayText(text); }
	void handleSessionError(SessionError error, String message) { onSessionError(error, message); }
	void handleNfcDetectCard(NfcDetectCardResult result, Hashtable<String, Object> data) { onReturnNfcDetectCardResult(result, data); }
	void handleApduResult(boolean isSuccess, Hashtable<String, Object> data) { onReturnApduResult(isSuccess, data); }
	void handleCommandData(boolean isSuccess, Hashtable<String, Object> data) { onReturnApduResult(isSuccess, data); }
	void handleSignatureData(boolean isSuccess, String ksn, String atr, int atrLength) { onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength); }
	void handleEmvTransaction(TerminalSettingStatus status, String value) { dispatchReadTerminalSetting(status, value); }
	void handleTransactionStatus(TerminalSettingStatus status) { onReturnUpdateTerminalSettingResult(status); }
	void handleTlvItems(List<CAPK> capks) { onReturnCAPKList(capks); }
	void handleCardConfig(CAPK capk) { onReturnCAPKDetail(capk); }
	void handleEncryptedData(Hashtable<String, String> data) { onReturnEncryptDataResult(true, data); }
	void handlePinData(Hashtable<String, Object> data) { onReturnReadAIDResult(data); }
	void handleKeyInfoData(Hashtable<String, TerminalSettingStatus> data) { onReturnUpdateAIDResult(data); }
	void handleKeyUpdate() { onReturnInjectSessionKeyResult(true, new Hashtable<String, String>()); }
	void handleTransactionRecord(boolean isSuccess, Hashtable<String, String> record) { onReturnEmvReportList(isSuccess ? record : new Hashtable<String, String>()); }
	void handleEmvResult(Hashtable<String, String> reports) { onReturnEmvReportList(reports); }
	void handleSettingsChanged(boolean isSuccess, Hashtable<String, Object> settings) { onReturnReadTerminalSettingResult(settings); }
	void handleDataList(ArrayList<String> list) { onRequestSelectApplication(list); }
	void handleDataReceived(String tlv) { onRequestOnlineProcess(tlv); }
	void handleCardData(boolean isSuccess, Hashtable<String, String> data) { onReturnCheckCardResult(isSuccess ? CheckCardResult.MSR : CheckCardResult.BAD_SWIPE, data); }
	void handleCardInserted() { onReturnCheckCardResult(CheckCardResult.INSERTED_CARD, new Hashtable<String, String>()); }
	void handleDeviceAttributesCardInserted() { handleCardInserted(); }
	void handleCardRemoved() { onReturnCheckCardResult(CheckCardResult.NO_CARD, new Hashtable<String, String>()); }
	void handlePresentCard() { onWaitingForCard(CheckCardMode.TAP); }
	void handleWaiting(boolean waiting) { onWaitingForCard(checkCardMode != null ? checkCardMode : CheckCardMode.SWIPE_OR_INSERT); }
	void handlePinEntryComplete() { onReturnPinEntryResult(PinEntryResult.ENTERED, new Hashtable<String, String>()); }
	void handlePinCancel() { onReturnPinEntryResult(PinEntryResult.CANCEL, new Hashtable<String, String>()); }
	void handleCancelled() { onReturnCancelCheckCardResult(true); }
	void handleCompleted() { onRequestClearDisplay(); }
	void handleInitialized() { onSessionInitialized(); }
	void handleSessionEnded() { onSessionError(SessionError.SESSION_NOT_INITIALIZED, "Session ended"); }
	void handleStartup() { onDeviceHere(true); }
	void handleShutdown() { onPowerDown(); }
	void handleStatusChanged(boolean isHere) { onDeviceHere(isHere); }
	void handleReadyState(boolean isReady) { onDeviceHere(isReady); }
	void handlePowerState(boolean isSuccess) { onReturnPowerOffIccResult(isSuccess); }
	void handleConnectionLost() { onError(Error.COMM_ERROR, "Connection lost"); }
	void handleDisconnected() { onAudioDeviceUnplugged(); }
	void handleLedState(boolean isOn) { onReturnControlLEDResult(isOn, ""); }
	void handleBeepState(boolean isSuccess) { onRequestProduceAudioTone(isSuccess ? ContactlessStatusTone.SUCCESS : ContactlessStatusTone.ALERT); }
	void handlePromptEvent(boolean isConfirmed, String message) {
		DebugLog.debug("[BBDeviceController] [handlePromptEvent] message : " + message);
		onReturnDisplayPromptResult(isConfirmed ? DisplayPromptResult.CONFIRM_BUTTON_PRESSED : DisplayPromptResult.CANCEL_BUTTON_PRESSED);
	}
	void handleKsnReceived(String ksn) { notifyKsn(ksn); }
	void handleSerialNumber(String serialNumber) { postDeviceInfo("serialNumber", serialNumber); }
	void handleFirmwareInfo(String firmwareVersion) { postDeviceInfo("firmwareVersion", firmwareVersion); }
	void handleDeviceInfo(String tlv) { onReturnDeviceInfo(decodeTlv(tlv)); }
	void handleSecureCommand(boolean isSuccess, String data) { handleSecureResponse(isSuccess, data); }
	/** Data of the secure channel goes on to the SPoC component; a failure is a SPoC error. */
	void handleSecureResponse(boolean isSuccess, String data) {
		if (isSuccess) {
			sendSPoCCommand(data);
		} else {
			onSPoCError(SPoCError.SECURE_CHANNEL_ERROR, data);
		}
	}
	/** Deprecated device events without data for the listener are logged. */
	void handleLegacyEvent() { DebugLog.debug("[BBDeviceController] [legacyEvent]"); }
	static void handleLog() { DebugLog.debug("[BBDeviceController] [log]"); }
	static void handleReady() { instance.onDeviceHere(true); }
	static void handleTimeout() { instance.onError(Error.TIMEOUT, ""); }
	static void handleRawCommand(boolean isSuccess, String response) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("apdu", response);
		instance.onReturnApduResult(isSuccess, data);
	}
	static void handleKeyList(String[] keys) {
		Hashtable<String, String> list = new Hashtable<String, String>();
		for (int i = 0; i < keys.length; i++) {
			list.put(String.valueOf(i), keys[i]);
		}
		instance.onReturnEmvReportList(list);
	}
	static void handleOptionList(String[] options) { instance.onRequestSelectApplication(new ArrayList<String>(Arrays.asList(options))); }
	static void handleTransactionInfo(Hashtable<String, String> info) { instance.onReturnAmount(info); }
	static void handleDeviceAttributes(Hashtable<String, String> attributes) { instance.onReturnDeviceInfo(attributes); }
	static void handleDeviceNameChanged(String name) { instance.postDeviceInfo("deviceName", name); }
	static void handleDeviceMessage(String message) { instance.postDeviceInfo("message", message); }

	void handleAutoConfigCompleted(boolean isDefaultSettings, String settings) { audioController.route(true); onAudioAutoConfigCompleted(isDefaultSettings, settings); }
	void handleDevicePlugged() { onAudioDevicePlugged(); }
	void handleNoDeviceDetected() { audioController.route(true); onNoAudioDeviceDetected(); }
	void handleUsbDisconnected() { onUsbDisconnected(); }
	void handleDeviceReset() { onDeviceReset(); }
	void handleReset() { onDeviceReset(); }
	void handleEnterStandbyMode() { onEnterStandbyMode(); }
	void handlePowerButtonPressed() { onPowerButtonPressed(); }
	void handleFinish() { handleCompleted(); }
	void handleRequestAdviceProcess(String tlv) { onRequestAdviceProcess(tlv); }
	void handleRequestCheckServerConnectivity() { onRequestCheckServerConnectivity(); }
	void handleRequestClearDisplay() { onRequestClearDisplay(); }
	void handleRequestFinalConfirm() { onRequestFinalConfirm(); }
	/** The audio reader has no keypad: its PIN is entered on the phone. */
	void handleRequestPinEntry() { onRequestPinEntry(PinEntrySource.PHONE); }
	void handleRequestReferProcess(String pan) { onRequestReferProcess(pan); }
	void handleRequestSetAmount() { onRequestSetAmount(); }
	void handleRequestStartEmv() { onRequestStartEmv(); }
	void handleRequestTerminalTime() { onRequestTerminalTime(); }
	void handleRequestVerifyID(String tlv) { onRequestVerifyID(tlv); }
	void handleReturnBatchData(String tlv) { onReturnBatchData(tlv); }
	void handleReturnReversalData(String tlv) { onReturnReversalData(tlv); }
	void handleReturnCAPKLocation(String location) { onReturnCAPKLocation(location); }
	void handleReturnUpdateCAPKResult(boolean isSuccess) { onReturnUpdateCAPKResult(isSuccess); }
	void handleReturnCancelCheckCardResult(boolean isSuccess) { onReturnCancelCheckCardResult(isSuccess); }
	void handleReturnEmvCardBalance(boolean isSuccess, String tlv) { notifyEmvCardBalance(isSuccess, tlv); }
	void handleReturnEmvCardDataResult(boolean isSuccess, String tlv) { onReturnEmvCardDataResult(isSuccess, tlv); }
	void handleReturnEmvCardDataResultAlt(boolean isSuccess, String tlv) { onReturnEmvCardDataResult(isSuccess, tlv); }
	void handleReturnEmvCardNumber(boolean isSuccess, String cardNumber) { onReturnEmvCardNumber(isSuccess, cardNumber); }
	void handleReturnEmvLoadLog(String[] logs) { notifyEmvLoadLog(logs); }
	void handleReturnEmvTransactionLog(String[] logs) { notifyEmvTransactionLog(logs); }
	void handleReturnTransactionLog(String tlv) { notifyEmvTransactionLog(new String[] {tlv}); }
	void handleReturnEmvReport(String tlv) { onReturnEmvReport(tlv); }
	void handleReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) { onReturnEncryptDataResult(isSuccess, data); }
	void handleReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data) { onReturnInjectMasterKeyResult(isSuccess, data); }
	void handleReturnIntegrityCheckResult(boolean isAuthentic) { onReturnIntegrityCheckResult(isAuthentic); }
	void handleReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data) { onReturnKeyExchangeResult(isSuccess, data); }
	void handleReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) { onReturnNfcDataExchangeResult(isSuccess, data); }
	void handleReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) { onReturnViposBatchExchangeApduResult(data); }
	void handleReturnViposExchangeApduResult(String apdu) {
		onReturnViposExchangeApduResult(apdu);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("apdu", apdu);
		onReturnApduResult(true, data);
	}
	/** The KSN table is handed to the listener as device info, like a single KSN. */
	void handleReturnKsn(final Hashtable<String, String> ksn) {
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDeviceInfo(ksn);
			}
		});
	}
	void handleReturnStartEmvResult(com.bbpos.audiocodec.OtaSupport.EmvResult result, String ksn) {
		DebugLog.debug("[BBDeviceController] [handleReturnStartEmvResult] result : " + result);
		notifyKsn(ksn);
	}
	/** Notices that data will follow (or a bare result) carry nothing for the listener; they are logged. */
	void handleBatchDataDetected() { DebugLog.debug("[BBDeviceController] [batchDataDetected]"); }
	void handleReversalDataDetected() { DebugLog.debug("[BBDeviceController] [reversalDataDetected]"); }
	void handleOnlineProcessDataDetected() { DebugLog.debug("[BBDeviceController] [onlineProcessDataDetected]"); }
	void handleResult(boolean isSuccess) { DebugLog.debug("[BBDeviceController] [result] " + isSuccess); }
	void handleSync() { DebugLog.debug("[BBDeviceController] [sync]"); }

	private static Hashtable<String, String> table(String key, String value) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		if (value != null) {
			data.put(key, value);
		}
		return data;
	}

	/** One device value that no result callback takes, given to the listener as device info. */
	private void postDeviceInfo(String key, String value) {
		final Hashtable<String, String> info = table(key, value);
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnDeviceInfo(info);
			}
		});
	}
}
