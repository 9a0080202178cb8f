package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Hashtable;

/**
 * Nearly all connection, transaction and listener state is static, so every instance shares it.
 * Only checkCardMode, deviceId, dataHex, released and the channel, packet and formatter helpers
 * belong to each instance.
 */
public class BBDeviceController {

    /**
     * Callbacks for the SPoC flow, kept apart from BBDeviceControllerListener. An implementation
     * must supply all three methods.
     */
    public interface BBDeviceControllerSPoCListener {
        void onSPoCError(SPoCError error, String message);

        void onSPoCSecureProvisioningCompleted();

        void onSPoCRequestSecureProvisioning();
    }

    static final byte[] magicBytes = new byte[]{-52, 109, 97, 29};

    public enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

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

    public enum TransactionType {
        GOODS,
        SERVICES,
        CASHBACK,
        INQUIRY,
        TRANSFER,
        PAYMENT,
        REFUND,
        CASH,
        VOID,
        REVERSAL
    }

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

    public enum BatteryStatus {
        LOW,
        CRITICALLY_LOW
    }

    public enum PinEntryResult {
        ENTERED,
        BYPASS,
        CANCEL,
        TIMEOUT,
        WRONG_PIN_LENGTH,
        INCORRECT_PIN
    }

    public enum PhoneEntryResult {
        ENTERED,
        TIMEOUT,
        CANCEL,
        WRONG_LENGTH,
        BYPASS
    }

    public enum PrintResult {
        SUCCESS,
        NO_PAPER_OR_COVER_OPENED,
        WRONG_PRINTER_COMMAND,
        OVERHEAT,
        PRINTER_ERROR
    }

    public enum CurrencyCharacter {
        A,
        B,
        C,
        D,
        E,
        F,
        G,
        H,
        I,
        J,
        K,
        L,
        M,
        N,
        O,
        P,
        Q,
        R,
        S,
        T,
        U,
        V,
        W,
        X,
        Y,
        Z,
        RUPEE,
        YEN,
        POUND,
        EURO,
        WON,
        DIRHAM,
        RIYAL,
        RIYAL_2,
        DOLLAR,
        SPACE,
        SLASH_AND_DOT,
        DOT,
        YUAN,
        NEW_SHEKEL
    }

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

    public enum AmountInputType {
        AMOUNT_ONLY,
        AMOUNT_AND_CASHBACK,
        CASHBACK_ONLY,
        TIPS_ONLY,
        AMOUNT_AND_TIPS,
        AMOUNT_AND_TIPS_IN_PERCENTAGE
    }

    // Physical link in use, distinguishing Bluetooth classic from BLE
    enum ConnectionType {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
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

    enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED,
        INTERRUPTED
    }

    public enum EncryptionKeySource {
        BY_DEVICE_16_BYTES_RANDOM_NUMBER,
        BY_DEVICE_8_BYTES_RANDOM_NUMBER,
        BOTH,
        BY_SERVER_16_BYTES_WORKING_KEY,
        BY_SERVER_8_BYTES_WORKING_KEY,
        STORED_IN_DEVICE_16_BYTES_KEY
    }

    public enum EncryptionKeyUsage {
        TEK,
        TAK,
        TPK
    }

    public enum EncryptionMethod {
        TDES_ECB,
        TDES_CBC,
        AES_ECB,
        AES_CBC,
        MAC_ANSI_X9_9,
        MAC_ANSI_X9_19,
        MAC_METHOD_1,
        MAC_METHOD_2
    }

    public enum EncryptionPaddingMethod {
        ZERO_PADDING,
        PKCS7
    }

    public enum PinEntrySource {
        PHONE,
        KEYPAD
    }

    public enum CardScheme {
        VISA,
        MASTER,
        UNIONPAY
    }

    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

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

    public enum ContactlessStatus {
        NOT_READY,
        IDLE,
        READY_TO_READ,
        PROCESSING,
        CARD_READ_SUCCESS,
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED
    }

    public enum ContactlessStatusTone {
        SUCCESS,
        ALERT
    }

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

    public enum DisplayPromptOption {
        DISPLAY_ONLY,
        DISPLAY_WITH_CONFIRM_BUTTONS,
        DISPLAY_ONLY_WITHOUT_TIMEOUT
    }

    public enum DisplayPromptResult {
        CANCELLED_BY_COMMAND,
        DISPLAY_END,
        CONFIRM_BUTTON_PRESSED,
        CANCEL_BUTTON_PRESSED,
        BUTTON_CONFIRMATION_TIMEOUT
    }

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
        NotifyOnBTv2Disconnected,
        NotifyOnError
    }

    public enum FunctionKey {
        F1,
        F2,
        F3
    }

    static byte[] encodedLabelBytes = new byte[]{(byte) 67, (byte) 66, (byte) 47, (byte) 78, (byte) 111, (byte) 80, (byte) 97};
    /**
     * Hashtable methods are synchronized. A null key or null value throws NullPointerException
     * instead of being stored.
     */
    static final Hashtable<String, Integer> codeTypes = new Hashtable<>();
    static byte commandPrefix;
    static int modelRate;
    static boolean ackPending = false;
    private static Context context;
    /**
     * Created at class load on the main looper, so runnables posted here always run on the main
     * thread, whichever thread first touches this class. Keep posted work short, because it blocks
     * the UI while it runs.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    private static ClassLoader classLoader;
    /**
     * Static, so the instance held here stays reachable for as long as the class is loaded.
     */
    static BBDeviceController instance;
    private static CommandHandler commandHandler;
    private static ResponseHandler responseHandler;
    private static DeviceBroadcastReceiver broadcastReceiver;
    static BBDeviceControllerListener listener;
    static BBDeviceControllerSPoCListener spocListener;
    private static ConnectionManager connectionManager;
    static com.bbpos.peripheral.BluetoothController bluetoothController2 = null;
    static com.bbpos.audio.AudioController audioController = null;
    static SerialDevice audioHelper = null;
    static com.bbpos.bbdevice001.BarcodeReader barcodeReader = null;
    static NfcDevice eventRouter = null;
    /**
     * Synchronizing on a null reference throws NullPointerException, so this must be assigned
     * before any block locks on it.
     */
    static Object connectionLock = null;
    static byte[] firmwareVersion = null;
    static boolean bleConnected = false;
    private static ConnectionType connectionType;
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
    private static String cashbackAmountValue = "0";
    private static String currencyCodeValue = "";
    /**
     * Starts null, as does currencyCharacters, so every read must allow for null.
     */
    private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    static boolean currencyCharsEnabled = false;
    CheckCardMode checkCardMode = null;
    static byte[] responseBuffer = null;
    static int lastCommandId = -1;
    static int lastResultCode = -1;
    static boolean sessionInitialized;
    private static byte[] encryptionData;
    private static int encryptionDataOffset = 0;
    static boolean isPaused = false;
    private static boolean emvCardNumberRequested;
    private static boolean cancelRequested = false;
    static boolean apduLengthOmitted = false;
    private String deviceId = "";
    private String dataHex = "";
    private static byte[] pendingData;
    private boolean released = false;
    static boolean reconnectEnabled = false;
    static boolean spocEnabled = false;
    com.bbpos.bbdevice.DeviceChannel deviceChannel;
    PacketBuilder packetBuilder;
    PacketParser packetParser;
    DataFormatter dataFormatter;
    /**
     * getName returns the fully qualified name, which is 37 characters. Before API 26,
     * Log.isLoggable rejects tags longer than 23 characters, while the plain Log methods accept
     * them.
     */
    private static final String TAG = BBDeviceController.class.getName();
}
