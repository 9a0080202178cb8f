/*
 * Sits between an app and a card-reader link. Each public command either goes to the static
 * BBDeviceController when one is set, or goes to the CommandRouter after ensureController confirms
 * the bridge has not been stopped. The transport start methods (audio, classic and LE Bluetooth,
 * serial, USB) open a link only while the router reports TransportType.NONE; otherwise they report
 * INVALID_FUNCTION_IN_CURRENT_MODE. Results travel back the other way: link and router code call
 * the protected notify and on* methods, and each of these posts a task holding this bridge to
 * handler. State that outlives one call is kept in static fields here and in BridgeState,
 * SessionState and CommandRouter, and stop() ends the bridge by nulling headsetReceiver.
 */
package com.bbpos.bbdevice001;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.bbpos.audiocodec.AudioCodec;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class DeviceBridge {

    /**
     * Created in the constructor with no Looper argument, so it is bound to the Looper of the
     * thread that built the bridge. Every notify and on* method posts its task here. sendRawBytes
     * and waitForController also post here and then poll, so they must run on another thread;
     * otherwise the posted task cannot run while they wait.
     */
    Handler handler;
    /**
     * Read from STREAM_MUSIC in the constructor, before adjustMediaVolume can change it. stop()
     * writes it back, so the media volume returns to its level from before this bridge.
     */
    private int originalVolume;
    /**
     * Shared by every bridge because it is static. While it is non-null, each public command that
     * tests it either hands its input to BBDeviceController or reports CMD_NOT_SUPPORT, and does
     * not reach commandRouter. The Bluetooth disconnect handlers set it back to null when its
     * connection mode is BLUETOOTH, and waitForController polls until it is set.
     */
    protected static BBDeviceController controller;
    DeviceListener listener;
    /**
     * Last value given to setAudioReady. That method compares the new value with this one, so the
     * volume is raised only on a change from false to true.
     */
    boolean audioReady;
    /**
     * Kind of settings command in progress. The AID, GPRS and WiFi commands set it before routing,
     * and readTerminalSetting and updateTerminalSetting put it back to GENERAL. Only the router
     * branches assign it, so commands served by BBDeviceController leave it unchanged.
     */
    protected ConnectionType connectionType;
    /**
     * Per-bridge copies of the terminal setting and the AID string. clearState empties both on
     * resetState and on every connect or detach event, and hasStoredAid treats an empty aidData as
     * nothing stored.
     */
    private String terminalSetting;
    private String aidData;
    
    CommandRouter commandRouter;
    private HeadsetReceiver headsetReceiver;
    private SerialPortHelper serialPortHelper;
    /**
     * Static serial and audio objects, created lazily by checkSerialLibraries or startSerial and
     * then kept and shared by all bridges. audioLink and hashtableParser are built only when
     * detectDeviceModel does not return WisePOS2.
     */
    private static SerialListener serialListener;
    private static SerialLink serialLink;
    private UsbDeviceLink usbLink;
    protected BluetoothLink bluetoothLink;
    /**
     * Static audio codec. stopAudio and onAudioUnplugged stop, release and null it; sendRawBytes
     * waits until it is non-null; notifyAmount stores the amount only while it is null;
     * notifyTermination restarts it when a stop was requested.
     */
    protected static AudioCodec audioCodec;
    private static AudioLink audioLink;
    private static HashtableParser hashtableParser;
    protected Context appContext;

    /**
     * One-shot flag read by notifyTermination: while it is set, the next termination is swallowed,
     * the flag is cleared and audioCodec is restarted.
     */
    protected static boolean stopRequested = false;
    /**
     * Static, so every bridge sees the same value. resetAmount sets it to 0.0 on the router
     * branch, and notifyAmount overwrites it only while audioCodec is null.
     */
    protected static double amount = 0.0;
    /**
     * Set at the end of the constructor from whether the OTA controller class loads. It gates
     * every call to BBDeviceOTAController, and each of those calls sits inside a catch of
     * Throwable, so a failing OTA call does not interrupt the event that triggered it.
     */
    private static boolean otaAvailable = false;

    /**
     * The steps run in a fixed order: links and router are built, this bridge becomes
     * BridgeState.controller, the music volume is saved, the headset receiver is registered, the
     * router is initialized and state is cleared. headsetReceiver must be set before initialize()
     * because initialize calls ensureController, which throws while that field is null.
     * otaAvailable is set last, so any notifyErrorCode call made during initialize still sees the
     * value left by an earlier bridge, or false for the first one.
     */
    public DeviceBridge(Context context, DeviceListener listener) {
        originalVolume = 0;
        audioReady = false;
        handler = new Handler();
        connectionType = ConnectionType.GENERAL;
        terminalSetting = "";
        aidData = "";

        // Receiver registration and system-service lookups use the application context, while
        // bluetoothLink and usbLink receive the context exactly as passed in.
        appContext = context.getApplicationContext();

        this.listener = listener;

        commandRouter = new CommandRouter(this);
        bluetoothLink = new BluetoothLink(context, this);
        serialPortHelper = new SerialPortHelper(this);
        usbLink = new UsbDeviceLink(context, this);

        // BridgeState.controller holds a single reference, so building a second DeviceBridge
        // replaces the first one there.
        BridgeState.controller = this;
        AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver(this);
        // From here on, headset plug broadcasts reach HeadsetReceiver. stop() unregisters it and
        // ignores any exception from doing so.
        appContext.registerReceiver(headsetReceiver, intentFilter);

        initialize();

        // clearState runs after initialize, so aidData, terminalSetting and the static
        // SessionState AID start out empty whatever initialize did.
        clearState();

        // Only asks whether the class can be loaded; no OTA controller instance is requested here.
        otaAvailable = isClassPresent("com.bbpos.bbdevice.ota.BBDeviceOTAController");
    }

    /**
     * Returns false only for ClassNotFoundException. Class.forName also runs the class's static
     * initializer, and an Error such as NoClassDefFoundError or ExceptionInInitializerError is not
     * caught and propagates out of the constructor.
     */
    private static boolean isClassPresent(String classname) {
        try {
            Class.forName(classname);
            return true;
        } catch (ClassNotFoundException e) {}
        return false;
    }

    /**
     * headsetReceiver marks a live bridge: it is set in the constructor and nulled by stop().
     * Public methods call this before reaching commandRouter, so after stop() they throw
     * IllegalStateException instead of reporting an error code. A controller branch that returns
     * before this check still runs.
     */
    private void ensureController() {
        if (headsetReceiver == null) {
            throw new IllegalStateException("BBDeviceController has been deleted already");
        }
    }

    /**
     * The model is inferred from the SDK level alone. LOLLIPOP is API 21, so API 19 gives WisePOS1
     * and API 22 gives WisePOS2. The result decides whether the serial methods also build, open,
     * power and check audioLink.
     */
    protected static DeviceModel detectDeviceModel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return DeviceModel.WisePOS1;
        } else {
            return DeviceModel.WisePOS2;
        }
    }

    /**
     * Starts a device session.
     */
    public final void startDeviceSession() {
        // Only the router implements this command. With a BBDeviceController present the call
        // reports CMD_NOT_SUPPORT and returns without reaching ensureController.
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }
        ensureController();
        commandRouter.startDeviceSession();
    }

    /**
     * Starts a secure session.
     */
    public final void startSecureSession() {
        // The USB test runs first and goes through getTransportType, which calls ensureController.
        // So on a stopped bridge this method throws before the controller test, and on a USB link
        // it reports INVALID_FUNCTION_IN_CURRENT_MODE even when a BBDeviceController is present.
        if (getTransportType() == TransportType.USB) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }
        ensureController();
        // Called on the CommandRouter class itself, not on this bridge's commandRouter instance.
        CommandRouter.startSecureSession();
    }

    /**
     * Cancels the checkCard command that is in processing.
     */
    public final void cancelCheckCard() {
        // The cancel, get and send methods share one pattern. With a BBDeviceController present
        // they forward the request to it and return, skipping ensureController; otherwise the same
        // request goes to commandRouter.
        if (controller != null) {
            controller.cancelCheckCard();
            return;
        }

        ensureController();
        commandRouter.cancelCheckCard();
    }

    /**
     * Cancels the phone number request that is in processing.
     */
    public final void cancelPhoneNumber() {
        if (controller != null) {
            controller.cancelGetPhoneNumber();
            return;
        }
        ensureController();
        commandRouter.cancelGetPhoneNumber();
    }

    /**
     * Starts the PIN pad.
     */
    public final void startPinPad() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }
        ensureController();
        commandRouter.startPinPad();
    }

    /**
     * Cancels the application selection.
     */
    public final void cancelApplicationSelection() {
        if (controller != null) {
            controller.cancelSelectApplication();
            return;
        }

        ensureController();
        commandRouter.cancelSelectApplication();
    }

    /**
     * Cancels the amount input.
     */
    public final void cancelAmountEntry() {
        if (controller != null) {
            controller.cancelSetAmount();
            return;
        }

        ensureController();
        commandRouter.cancelSetAmount();
    }

    /**
     * Checks for card with the given method.
     * @param checkCardMode
     */
    public final void checkCard(Hashtable<String, Object> checkCardMode) {
        // The caller's table is changed in place: its checkCardMode entry is replaced by the
        // BBDeviceController.CheckCardMode of the same name, and then the whole table is passed
        // on. A missing entry or one of another type reports INPUT_INVALID and sends nothing. The
        // router branch receives the table untouched, still holding the CheckCardModeInput value.
        if (controller != null) {
            Object checkCardModeInput = checkCardMode.get("checkCardMode");
            if (checkCardModeInput instanceof CheckCardModeInput) {
                BBDeviceController.CheckCardMode mode = null;
                switch ((CheckCardModeInput)checkCardModeInput) {
                    case SWIPE:
                        mode = BBDeviceController.CheckCardMode.SWIPE;
                        break;
                    case INSERT:
                        mode = BBDeviceController.CheckCardMode.INSERT;
                        break;
                    case TAP:
                        mode = BBDeviceController.CheckCardMode.TAP;
                        break;
                    case SWIPE_OR_INSERT:
                        mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                        break;
                    case SWIPE_OR_TAP:
                        mode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
                        break;
                    case INSERT_OR_TAP:
                        mode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
                        break;
                    case SWIPE_OR_INSERT_OR_TAP:
                        mode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                        break;
                    case MANUAL_PAN_ENTRY:
                        mode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
                        break;
                    // Each of the eight CheckCardModeInput constants has a case, so mode is never
                    // left null now. A constant added without a case would leave it null, and
                    // Hashtable.put throws NullPointerException for a null value.
                    default:
                        break;
                }
                checkCardMode.put("checkCardMode", mode);
                controller.checkCard(checkCardMode);
            } else {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            }
        } else {
            ensureController();
            commandRouter.checkCard(checkCardMode);
        }
    }

    /**
     * Parses a string into a hashtable.
     * @param data
     * @return data
     */
    public static Hashtable<String, String> parseHashtable(String data) {
        // Nothing is kept here: the string goes straight to HashtableParser.parse and its result
        // is returned as it is.
        return HashtableParser.parse(data);
    }

    /**
     * Converts Hashtable to String object: sorted keys, each followed by the value length and the value.
     * @param data
     * @return data
     */
    public static String encodeHashtable(Hashtable<String, String> data) {
        // Keys are sorted before encoding, so the output order does not depend on Hashtable
        // iteration order. The sort is case-sensitive and happens before the upper-casing at the
        // end, so keys "df01" and "DF02" come out as DF02 first, then DF01. An empty table gives
        // "".
        String hex = "";
        Object[] keys = data.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            // An entry whose key or value fails DataEncoder.isValidHex is skipped without any
            // report.
            if (DataEncoder.isValidHex((String)key)) {
                String value = data.get(key);
                if (DataEncoder.isValidHex(value)) {
                    // The length argument counts bytes, two hex digits each. For key "9F02" and
                    // the 12-digit value "000000001000", this appends "9F02", then
                    // encodeLength(6), then the value.
                    hex += ((String)key) + DataEncoder.encodeLength(value.length() / 2) + value;
                }
            }
        }
        // Locale.ENGLISH keeps the upper-casing independent of the device locale, so the hex
        // letters a to f map to A to F.
        hex = hex.toUpperCase(Locale.ENGLISH);
        return hex;
    }

    /**
     * Disables account selection.
     */
    public final void disableAccountSelection() {
        if (controller != null) {
            controller.disableAccountSelection();
            return;
        }
        ensureController();
        commandRouter.disableAccountSelection();
    }

    /**
     * Disables the amount input.
     */
    public final void disableAmountInput() {
        if (controller != null) {
            controller.disableInputAmount();
            return;
        }
        ensureController();
        commandRouter.disableInputAmount();
    }

    /**
     * Enables account selection.
     * @param data
     */
    public final void enableAccountSelection(Hashtable<String, ?> data) {
        // The wildcard-typed table is copied into a new Hashtable<String, Object> for the
        // controller, so the caller's table is not modified on this branch.
        if (controller != null) {
            controller.enableAccountSelection(new Hashtable<String, Object>(data));
            return;
        }
        ensureController();
        commandRouter.enableAccountSelection(data);
    }

    /**
     * Enables the amount input.
     * @param dukpt
     */
    public final void enableAmountInput(Hashtable<String, Object> dukpt) {
        // The currencyCharacters entry must be a CurrencyCharacterInput[]. It is replaced in the
        // caller's table by the EnumMapper result before the table goes to the controller. A
        // missing entry or one of another type reports INPUT_INVALID and sends nothing.
        if (controller != null) {
            Object currencyCharactersInput = dukpt.get("currencyCharacters");
            if (currencyCharactersInput instanceof CurrencyCharacterInput[]) {
                dukpt.put("currencyCharacters", EnumMapper.toCurrencyCharacters((CurrencyCharacterInput[])currencyCharactersInput));
                controller.enableInputAmount(dukpt);
            } else {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            }
        } else {
            ensureController();
            commandRouter.enableInputAmount(dukpt);
        }
    }

    /**
     * Encrypts data with the given settings.
     * @param data
     */
    public final void encryptData(Hashtable<String, ?> data) {
        // The controller gets the request only when the table has a "data" key. Without that key,
        // or when the copy or the controller call throws any Exception, INPUT_INVALID is reported
        // instead.
        if (controller != null) {
            try {
                if (data.containsKey("data")) {
                    controller.encryptDataWithSettings(new Hashtable<String, Object>(data));
                    return;
                }
            } catch (Exception e) {}
            notifyErrorCode(ErrorCode.INPUT_INVALID, "");
        } else {
            ensureController();
            commandRouter.encryptDataWithSettings(data);
        }
    }

    /**
     * Like the other methods whose controller branch only reports CMD_NOT_SUPPORT, this command
     * exists only on the router path. The report goes through notifyErrorCode, which also clears
     * CommandRouter.busy.
     */
    public final void getConfig(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.getConfig(data);
        }
    }

    public final void getStatus(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.getStatus(data);
        }
    }

    public final void setDisplay(String message) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.setDisplay(message);
        }
    }

    public final void getFirmware() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.getFirmware();
        }
    }

    /**
     * Gets some general device information.
     */
    public final void getDeviceInfo() {
        if (controller != null) {
            controller.getDeviceInfo();
        } else {
            ensureController();
            commandRouter.getDeviceInfo();
        }
    }

    /**
     * Gets EMV card data.
     */
    public final void getEmvCardData() {
        if (controller != null) {
            controller.getEmvCardData();
        } else {
            ensureController();
            commandRouter.getEmvCardData();
        }
    }

    /**
     * Gets the EMV card number.
     */
    public final void getEmvCardNumber() {
        if (controller != null) {
            controller.getEmvCardNumber();
        } else {
            ensureController();
            commandRouter.getEmvCardNumber();
        }
    }

    public final void setCardData(String cardData) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.setCardData(cardData);
        }
    }

    public final void stopPinCheck() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.stopPinCheck();
        }
    }

    public final void getSecureData(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.getSecureData(data);
        }
    }

    public final void setCardInfo(String cardInfo) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.setCardInfo(cardInfo);
        }
    }

    public final boolean hasStoredAid() {
        // equalsIgnoreCase("") is true only for the empty string, so any non-empty aidData counts
        // as stored. After clearState it is "" and this returns false.
        if (aidData != null && !aidData.equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    public final void resetState() {
        clearState();
    }

    /**
     * Clears both this bridge's strings and the static SessionState AID, so a connect or detach
     * event on any bridge drops the stored AID for all of them.
     */
    private void clearState() {
        terminalSetting = "";
        aidData = "";
        SessionState.aidSet = false;
        SessionState.aidValue = null;
    }

    protected final String getTerminalSetting() {
        return terminalSetting;
    }

    protected final void setTerminalSetting(String terminalSetting) {
        this.terminalSetting = terminalSetting;
    }

    protected final String getAidData() {
        return aidData;
    }

    /**
     * The raw string is kept in this bridge, while SessionState gets the flag and the
     * DataEncoder.decode form of the same string. clearState resets all three together.
     */
    protected final void setAidData(String aidData) {
        this.aidData = aidData;
        SessionState.aidSet = true;
        SessionState.aidValue = DataEncoder.decode(this.aidData);
    }

    public final void enableCardDetect() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.enableCardDetect();
        }
    }

    public final void startChannel(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startChannel(data);
        }
    }

    public final void startCardReader() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startCardReader();
        }
    }

    public final void stopCardRead() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.stopCardRead();
        }
    }

    public final void requestPin(Hashtable<String, String> settings) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.requestPin(settings);
        }
    }

    /**
     * Also called by the constructor. It goes to commandRouter whether or not a BBDeviceController
     * is present.
     */
    public final void initialize() {
        ensureController();
        commandRouter.initialize();
    }

    public final void startAidLoad(String data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            // connectionType already holds AID by the time the command is handed to the router.
            // The controller branch leaves it unchanged.
            connectionType = ConnectionType.AID;
            commandRouter.startAidLoad(data);
        }
    }

    public final void startGprsConfig() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            connectionType = ConnectionType.GPRS;
            commandRouter.startGprsConfig();
        }
    }

    /**
     * readTerminalSetting and updateTerminalSetting are the settings commands a BBDeviceController
     * also serves. On the router branch both set connectionType back to GENERAL.
     */
    public final void readTerminalSetting(String terminalData) {
        if (controller != null) {
            controller.readTerminalSetting(terminalData);
        } else {
            ensureController();
            connectionType = ConnectionType.GENERAL;
            commandRouter.readTerminalSetting(terminalData);
        }
    }

    public final void startWifiConfig() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            connectionType = ConnectionType.WIFI;
            commandRouter.startWifiConfig();
        }
    }

    /**
     * Selects the application at the given index.
     * @param index
     */
    public final void selectApplication(int index) {
        if (controller != null) {
            controller.selectApplication(index);
        } else {
            ensureController();
            commandRouter.selectApplication(index);
        }
    }

    public final void startAuth(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startAuth(data);
        }
    }

    /**
     * Sends the final confirmation result.
     * @param isConfirmed
     */
    public final void sendFinalConfirm(boolean isConfirmed) {
        if (controller != null) {
            controller.sendFinalConfirmResult(isConfirmed);
        } else {
            ensureController();
            commandRouter.sendFinalConfirmResult(isConfirmed);
        }
    }

    public final void sendAuthResult(boolean isOnline, String tlvData) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.sendAuthResult(isOnline, tlvData);
        }
    }

    /**
     * Sends the online result to the device.
     * @param onlineResultData
     */
    public final void sendOnlineResponse(String onlineResultData) {
        if (controller != null) {
            controller.sendOnlineProcessResult(onlineResultData);
        } else {
            ensureController();
            commandRouter.sendOnlineProcessResult(onlineResultData);
        }
    }

    public final void sendTerminalMessage(String tlvData) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.sendTerminalMessage(tlvData);
        }
    }

   /**
     * Sends print data to the device.
     * @param result
     */
    public final void sendPrint(byte[] result) {
        if (controller != null) {
            controller.sendPrintData(result);
        } else {
            ensureController();
            commandRouter.sendPrintData(result);
        }
    }

    /**
     * Sends the terminal time to the device.
     * @param timeString
     */
    public final void sendTime(String timeString) {
        if (controller != null) {
            controller.sendTerminalTime(timeString);
        } else {
            ensureController();
            commandRouter.sendTerminalTime(timeString);
        }
    }

   /**
     * Sets the transaction amount.
     * @param params
     */
    public final boolean setAmount(Hashtable<String, Object> params) {
        // On the controller branch the table is unpacked into five arguments. A wrong type throws
        // ClassCastException, which is reported as INPUT_INVALID and returns false. An exception
        // from controller.setAmount itself is outside the try and is not caught here. The router
        // branch gets the table as it is, and its boolean is returned.
        if (controller != null) {
            String amount;
            String cashbackAmount;
            String currencyCode;
            BBDeviceController.TransactionType transactionType;
            BBDeviceController.CurrencyCharacter[] currencyCharacters;
            try {
                // String concatenation never throws. 1000 gives "1000", 10.5 gives "10.5", and a
                // missing amount gives the text "null"; a missing cashback amount gives "", which
                // setAmount takes as 0.
                amount = params.get("amount") + "";
                cashbackAmount = Objects.toString(params.get("cashbackAmount"), "");
                // A missing currencyCode passes null; a non-String value fails the cast and is
                // reported as INPUT_INVALID.
                currencyCode = (String)params.get("currencyCode");

                // A missing transactionType leaves transactionType null for the controller. Each
                // of the nine input constants has a case of the same name.
                TransactionTypeInput transactionTypeInput = (TransactionTypeInput)params.get("transactionType");
                transactionType = null;
                if (transactionTypeInput != null) {
                    switch (transactionTypeInput) {
                        case GOODS:
                            transactionType = BBDeviceController.TransactionType.GOODS;
                            break;
                        case SERVICES:
                            transactionType = BBDeviceController.TransactionType.SERVICES;
                            break;
                        case CASHBACK:
                            transactionType = BBDeviceController.TransactionType.CASHBACK;
                            break;
                        case INQUIRY:
                            transactionType = BBDeviceController.TransactionType.INQUIRY;
                            break;
                        case TRANSFER:
                            transactionType = BBDeviceController.TransactionType.TRANSFER;
                            break;
                        case PAYMENT:
                            transactionType = BBDeviceController.TransactionType.PAYMENT;
                            break;
                        case REFUND:
                            transactionType = BBDeviceController.TransactionType.REFUND;
                            break;
                        case VOID:
                            transactionType = BBDeviceController.TransactionType.VOID;
                            break;
                        case REVERSAL:
                            transactionType = BBDeviceController.TransactionType.REVERSAL;
                            break;
                        default:
                            break;
                    }
                }

                // The array is cast before conversion, so a value that is not a
                // CurrencyCharacterInput[] fails here, while a missing entry reaches EnumMapper as
                // null.
                CurrencyCharacterInput[] currencyCharactersInput = (CurrencyCharacterInput[])params.get("currencyCharacters");
                currencyCharacters = EnumMapper.toCurrencyCharacters(currencyCharactersInput);
            } catch (Exception e) {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                return false;
            }
            // Example: amount 12.5, no cashback entry, currency code c and GOODS give
            // setAmount("12.5", "", c, GOODS, mapped characters).
            return controller.setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
        } else {
            ensureController();
            return commandRouter.setAmount(params);
        }
    }

    /**
     * Ignores any BBDeviceController: the currency goes to the static CommandRouter.setCurrency.
     */
    public final void setCurrency(String currency) {
        ensureController();
        CommandRouter.setCurrency(currency);
    }

    /**
     * Reset the amount value to zero.
     */
    public final void resetAmount() {
        // USB is rejected first, then a present controller. Only on the router branch is the
        // static amount zeroed, which affects every bridge, and that happens before the router is
        // told.
        if (getTransportType() == TransportType.USB) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        ensureController();
        amount = 0.0;
        commandRouter.resetAmount();
    }

    /**
     * Starts an EMV transaction.
     * @param params
     */
    public final void startEmvTransaction(Hashtable<String, Object> params) {
        // As in checkCard, the caller's emvOption entry is replaced in place by the
        // BBDeviceController.EmvOption of the same name. A missing entry or one of another type
        // reports INPUT_INVALID. Both input constants have cases.
        if (controller != null) {
            Object emvOptionInput = params.get("emvOption");
            if (emvOptionInput instanceof EmvOptionInput) {
                BBDeviceController.EmvOption emvOption = null;
                switch ((EmvOptionInput)emvOptionInput) {
                    case START:
                        emvOption = BBDeviceController.EmvOption.START;
                        break;
                    case START_WITH_FORCE_ONLINE:
                        emvOption = BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE;
                        break;
                    default:
                        break;
                }
                params.put("emvOption", emvOption);
                controller.startEmv(params);
            } else {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            }
        } else {
            ensureController();
            commandRouter.startEmv(params);
        }
    }

    /**
     * Starts getting the phone number.
     */
    public final void startPhoneNumber() {
        if (controller != null) {
            controller.startGetPhoneNumber();
        } else {
            ensureController();
            commandRouter.startGetPhoneNumber();
        }
    }

    public final void startAccountEntry(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startAccountEntry(data);
        }
    }

    /**
     * Starts the PIN input.
     * @param settings
     */
    public final void startPinEntry(Hashtable<String, ?> settings) {
        if (controller != null) {
            controller.startPinEntry(new Hashtable<String, Object>(settings));
        } else {
            ensureController();
            commandRouter.startPinEntry(settings);
        }
    }

   /**
     * Starts the data printing.
     * @param params
     */
    public final void startPrintJob(Hashtable<String, Object> params) {
        // Both entries are unboxed from Integer. A missing one throws NullPointerException and
        // another type throws ClassCastException, and either is reported as INPUT_INVALID. For
        // {"numOfReceipt": 2, "reprintTimeout": 30} the controller gets startPrint(2, 30); the
        // router branch gets the table unchanged.
        if (controller != null) {
            int numOfReceipt;
            int reprintTimeout;
            try {
                numOfReceipt = (Integer)params.get("numOfReceipt");
                reprintTimeout = (Integer)params.get("reprintTimeout");
            } catch (Exception e) {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                return;
            }
            controller.startPrint(numOfReceipt, reprintTimeout);
        } else {
            ensureController();
            commandRouter.startPrint(params);
        }
    }

    public final void startReceiptInfo(Hashtable<String, String> data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startReceiptInfo(data);
        }
    }

    public final void startSignatureCapture() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startSignatureCapture();
        }
    }

    public final void startCardPresent() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startCardPresent();
        }
    }

    public final void setTransactionData(TransactionData transactionData) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.setTransactionData(transactionData);
        }
    }

    public final void startAidSelect(Hashtable<String, String> tagValue) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            connectionType = ConnectionType.AID;
            commandRouter.startAidSelect(tagValue);
        }
    }

    public final void startGprsSetup(Hashtable<String, String> tagValue) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            connectionType = ConnectionType.GPRS;
            commandRouter.startGprsSetup(tagValue);
        }
    }

    public final void updateTerminalSetting(String tagValue) {
        if (controller != null) {
            controller.updateTerminalSetting(tagValue);
        } else {
            ensureController();
            connectionType = ConnectionType.GENERAL;
            commandRouter.updateTerminalSetting(tagValue);
        }
    }

    public final void startSignature(Hashtable<String, String> tagValue) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startSignature(tagValue);
        }
    }

    public final void startWifiSetup(Hashtable<String, String> tagValue) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            connectionType = ConnectionType.WIFI;
            commandRouter.startWifiSetup(tagValue);
        }
    }

    public final void startVerify(Hashtable<String, String> tagValue) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startVerify(tagValue);
        }
    }

    public final void sendSecure(String data) {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.sendSecure(data);
        }
    }

    public final void startQueryAccount() {
        if (controller != null) {
            notifyErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {
            ensureController();
            commandRouter.startQueryAccount();
        }
    }

    /**
     * Connects only when no transport is active. While audio is already the transport the call
     * does nothing, and any other transport reports INVALID_FUNCTION_IN_CURRENT_MODE. After
     * connecting, the volume is raised only when isConnected is true. An exception from connect or
     * from the volume step reports FAIL_TO_START_AUDIO.
     */
    public final void startAudio() {
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.NONE) {
            try {
                // connect takes twelve positional arguments. The calls in this class fill them as:
                // transport, Bluetooth socket, GATT, write characteristic, piped input stream, a
                // boolean, application context object, audio parameters, an input and output
                // stream pair used for serial and classic Bluetooth, and a piped stream pair used
                // for USB.
                commandRouter.connect(TransportType.AUDIO, null, null, null, null, false, null, null, null, null, null, null);
                if (!isConnected()) {
                    return;
                }
                adjustMediaVolume();
            } catch (Exception e) {
                notifyErrorCode(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if (CommandRouter.getTransportType() != TransportType.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    public final void startAudioWith(Hashtable<String, Object> params) {
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.NONE) {
            try {
                // Unlike startAudio, this variant passes the caller's parameters in the audio
                // slot, and it neither checks isConnected nor adjusts the volume.
                commandRouter.connect(TransportType.AUDIO, null, null, null, null, false, null, params, null, null, null, null);
            } catch (Exception e) {
                notifyErrorCode(ErrorCode.FAIL_TO_START_AUDIO, "");
            }
        } else if (CommandRouter.getTransportType() != TransportType.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * The codec is stopped and released before the router drops the audio link, and BridgeState is
     * shut down only if it reports running. With a non-audio transport active nothing happens and
     * no error is reported; with no transport, INVALID_FUNCTION_IN_CURRENT_MODE is reported.
     */
    public final void stopAudio() {
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.AUDIO) {
            if (audioCodec != null) {
                audioCodec.stop();
                audioCodec.release();
                audioCodec = null;
            }
            CommandRouter.disconnect(TransportType.AUDIO);
            if (BridgeState.running) {
                BridgeState.shutdown();
            }
        } else if (CommandRouter.getTransportType() == TransportType.NONE) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Like the other link-opening methods, this proceeds only while the router reports no
     * transport.
     */
    public final void startBluetoothClassic(BluetoothDevice device, BluetoothSocket socket) {
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.NONE) {
            bluetoothLink.connectClassic(device, socket);
        } else {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * The permission test runs before ensureController, so a stopped bridge without
     * coarse-location permission reports BLUETOOTH_PERMISSION_DENIED instead of throwing. The scan
     * starts first, and only then is any classic Bluetooth link dropped; the transport state is
     * not checked.
     */
    public final void startBluetooth() {
        if (!hasLocationPermission()) {
            notifyErrorCode(ErrorCode.BLUETOOTH_PERMISSION_DENIED, "");
            return;
        }
        ensureController();
        bluetoothLink.startScan();
        CommandRouter.disconnect(TransportType.BLUETOOTH_2);
    }

    public final void startBluetoothLeConnection(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic, PipedInputStream pis, Object applicationContextObject) {
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.NONE) {
            bluetoothLink.connectLe(gatt, writeCharacteristic, pis, applicationContextObject);
        } else {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Same order as startBluetooth, applied to the LE scan and a BLUETOOTH_4 link.
     */
    public final void startBluetoothLe() {
        if (!hasLocationPermission()) {
            notifyErrorCode(ErrorCode.BLUETOOTH_PERMISSION_DENIED, "");
            return;
        }
        ensureController();
        bluetoothLink.startLeScan();
        CommandRouter.disconnect(TransportType.BLUETOOTH_4);
    }

    /**
     * This method is used to start the serial port.
     */
    public final void startSerial() {
        ensureController();

        // The libraries are checked before the transport state, so a missing or failing native
        // library reports FAIL_TO_START_SERIAL even while another transport is active. This check
        // also builds serialLink and, unless the model is WisePOS2, audioLink.
        SerialStatus serialStatus = checkSerialLibraries();
        if (serialStatus != SerialStatus.OK) {
            notifyErrorCode(ErrorCode.FAIL_TO_START_SERIAL, "");
            return;
        }

        if (CommandRouter.getTransportType() == TransportType.NONE) {
            try {
                if (serialLink == null) {
                    serialListener = new SerialListener(this);
                    serialLink = new SerialLink(serialListener);
                }
                if (detectDeviceModel() != DeviceModel.WisePOS2) {
                    if (audioLink == null) {
                        hashtableParser = new HashtableParser(this);
                        audioLink = new AudioLink(appContext, hashtableParser);
                    }
                }

                // Order: open the port, start the serial link, then on WisePOS1 open, power and
                // set up the audio link before reading and monitoring. If a step throws, the
                // serial port is closed, FAIL_TO_START_SERIAL is reported and the other earlier
                // steps stay in effect.
                serialPortHelper.open();
                serialLink.start();

                // The audio-link steps run only when the SDK level maps to WisePOS1, the same
                // condition under which audioLink was built.
                if (detectDeviceModel() != DeviceModel.WisePOS2) {
                    audioLink.open();
                    audioLink.powerOn();
                    audioLink.initDevices();
                    audioLink.startReading();
                    audioLink.startMonitoring();
                }
            } catch (Exception e) {
                try {
                    serialPortHelper.close();
                } catch (Exception closeError) {}
                notifyErrorCode(ErrorCode.FAIL_TO_START_SERIAL, "");
            }
        } else {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * This method is used to stop the serial port.
     */
    public final void stopSerial() {
        // The port and links are closed only when the libraries load and check out, but the
        // router's serial link is dropped in every case. Each call repeats checkSerialLibraries,
        // including the native checkLibrary calls unless the model is WisePOS2.
        ensureController();
        SerialStatus serialStatus = checkSerialLibraries();
        if (serialStatus == SerialStatus.OK) {
            serialPortHelper.close();
            serialLink.stop();
            if (detectDeviceModel() != DeviceModel.WisePOS2) {
                audioLink.close();
                audioLink.powerOff();
            }
        }
        CommandRouter.disconnect(TransportType.SERIAL);
    }

    /**
     * Checks run in order and the first failure wins: the serial_port library must load, then the
     * pos library, then, unless the model is WisePOS2, both checkLibrary calls must return 1.
     */
    private SerialStatus checkSerialLibraries() {
        try {
            System.loadLibrary("serial_port");
        } catch (UnsatisfiedLinkError e) {
            return SerialStatus.SERIAL_PORT_LIB_NOT_FOUND;
        }
        try {
            System.loadLibrary("pos");
        } catch (UnsatisfiedLinkError e) {
            return SerialStatus.POS_LIB_NOT_FOUND;
        }

        // The links are built only after both libraries load, and are kept in static fields for
        // later calls.
        if (serialLink == null) {
            serialListener = new SerialListener(this);
            serialLink = new SerialLink(serialListener);
        }

        if (detectDeviceModel() != DeviceModel.WisePOS2) {
            if (audioLink == null) {
                hashtableParser = new HashtableParser(this);
                audioLink = new AudioLink(appContext, hashtableParser);
            }
        }

        try {
            // On WisePOS2 no native checkLibrary call is made at all.
            if (detectDeviceModel() == DeviceModel.WisePOS2) {
                return SerialStatus.OK;
            }

            int serialPortLibRet = serialLink.checkLibrary();
            int posLibRet = audioLink.checkLibrary();

            // Both checkLibrary calls run before either result is tested, and a serial failure
            // wins even when pos also fails. Serial 1 with pos 0 gives POS_LIB_ERROR; serial 0
            // with pos 0 gives SERIAL_PORT_LIB_ERROR.
            if (serialPortLibRet != 1 || posLibRet != 1) {
                if (serialPortLibRet != 1) {
                    return SerialStatus.SERIAL_PORT_LIB_ERROR;
                } else {
                    return SerialStatus.POS_LIB_ERROR;
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // An UnsatisfiedLinkError from either checkLibrary call, including serialLink's, is
            // reported as POS_LIB_NOT_FOUND.
            return SerialStatus.POS_LIB_NOT_FOUND;
        }

        return SerialStatus.OK;
    }

    /**
     * Platform support is tested before ensureController. Below API 15 (ICE_CREAM_SANDWICH_MR1),
     * or without the USB host feature, USB_NOT_SUPPORTED is reported. A false result from
     * usbLink.connect reports USB_DEVICE_NOT_FOUND; a true result reports nothing here.
     */
    public final void startUsb() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notifyErrorCode(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notifyErrorCode(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }
        ensureController();
        if (CommandRouter.getTransportType() == TransportType.NONE) {
            if (!usbLink.connect()) {
                notifyErrorCode(ErrorCode.USB_DEVICE_NOT_FOUND, "");
                return;
            }
        } else {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Runs the same platform checks as startUsb, then releases the USB device link and drops the
     * router's USB transport; it opens nothing.
     */
    public final void startUsbHost() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notifyErrorCode(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            notifyErrorCode(ErrorCode.USB_NOT_SUPPORTED, "");
            return;
        }
        ensureController();
        usbLink.disconnect();
        CommandRouter.disconnect(TransportType.USB);
    }

    /**
     * Returns the version of the SDK.
     */
    public final static String getVersion() {
        return "1.0.0-beta99 Build : 1194";
    }

    /**
     * Goes through ensureController, so any method that asks for the transport throws after
     * stop(). stop() itself asks first, so a second stop() on the same bridge throws
     * IllegalStateException.
     */
    public final TransportType getTransportType() {
        ensureController();
        return CommandRouter.getTransportType();
    }

    public final void setAudioReady(boolean ready) {
        ensureController();

        // The volume is raised only on a change from false to true, with a plugged headset that
        // has a microphone and the audio transport active. Example: audioReady false, ready true,
        // a plugged headset with a microphone and AUDIO run adjustMediaVolume, while a second call
        // with true does nothing. The new flag is stored in every case.
        if (audioReady != ready && ready && headsetReceiver.hasMicrophone && headsetReceiver.plugged
                && getTransportType() != null && getTransportType() == TransportType.AUDIO) {
            adjustMediaVolume();
        }
        audioReady = ready;
    }

    /**
     * Order: drop the active link, unregister the headset receiver, restore the saved music
     * volume, null headsetReceiver, then shut down BridgeState if it is running. The static
     * BBDeviceController is left as it is.
     */
    public final void stop() {
        // Serial is not among the transports dropped here; a serial link is closed with
        // stopSerial.
        if (getTransportType() == TransportType.AUDIO || getTransportType() == TransportType.BLUETOOTH_2 || getTransportType() == TransportType.BLUETOOTH_4 || getTransportType() == TransportType.USB) {
            CommandRouter.disconnect(getTransportType());
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That and any other exception is ignored, so the volume is still restored.
        try {
            appContext.unregisterReceiver(headsetReceiver);
        } catch (Exception e) {}

        AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        // From here on ensureController throws, which ends this bridge's use for routed commands.
        headsetReceiver = null;
        if (BridgeState.running) {
            BridgeState.shutdown();
        }
    }

    /**
     * A non-audio transport counts as connected whenever it is the current transport. Only audio
     * asks the headset receiver, and with no transport the result is false.
     */
    public final boolean isConnected() {
        ensureController();
        if (getTransportType() == TransportType.AUDIO) {
            return headsetReceiver.deviceConnected;
        } else if (getTransportType() == TransportType.BLUETOOTH_2) {
            return true;
        } else if (getTransportType() == TransportType.BLUETOOTH_4) {
            return true;
        } else if (getTransportType() == TransportType.SERIAL) {
            return true;
        } else if (getTransportType() == TransportType.USB) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The runtime check applies only from API 23 (M) on, and only coarse location is tested;
     * earlier levels pass without a check.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermissionRet = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermissionRet != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first listed model first gets volume 0, and the method continues. With
     * BridgeState.delayVolumeAdjust set, AdjustMediaVolumeTask is posted 300 ms later and nothing
     * else happens now. Otherwise the second listed model targets 0 and every other model targets
     * the stream maximum minus BridgeState.volumeOffset. That target is read back, and a mismatch
     * posts a retry task. Example: maximum 15 and offset 2 give 13; a read-back of 10 posts
     * VolumeRetryTask.
     */
    final void adjustMediaVolume() {
        AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        if (BridgeState.delayVolumeAdjust) {
            handler.postDelayed(new AdjustMediaVolumeTask(this, audioManager), 300);
            return;
        }
        if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                handler.post(new VivoVolumeTask(this, audioManager));
            }
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - BridgeState.volumeOffset, 0);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - BridgeState.volumeOffset) {
                handler.post(new VolumeRetryTask(this, audioManager));
            }
        }
    }

    /**
     * Posts the send task, then polls every 10 ms until audioCodec is non-null and
     * sendCompletion.done is true, then waits a further 500 ms, so each call blocks for at least
     * half a second. An interrupt is printed and the wait goes on; catching InterruptedException
     * clears the thread's interrupt status.
     */
    protected final void sendRawBytes(byte[] data) {
        SendCompletion sendCompletion = new SendCompletion(this);
        handler.post(new SendRawBytesTask(this, sendCompletion, data));
        // audioCodec may be changed somewhere else
        while (audioCodec == null || !sendCompletion.done) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the static controller every 10 ms with no time limit. It returns as soon as any code
     * sets that field.
     */
    protected final void waitForController() {
        handler.post(new WaitForControllerTask(this));
        while (controller == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected final Context getAppContext() {
        return appContext;
    }

    /**
     * These session starters skip ensureController and the transport check, and call connect
     * directly with the slots described at startAudio.
     */
    protected final void startUsbSession(PipedInputStream inputStream, PipedOutputStream outputStream) {
        commandRouter.connect(TransportType.USB, null, null, null, null, false, null, null, null, null, inputStream, outputStream);
    }

    protected final void startSerialSession(InputStream is, OutputStream os) {
        commandRouter.connect(TransportType.SERIAL, null, null, null, null, false, null, null, is, os, null, null);
    }

    protected final void startBluetoothClassicSession(BluetoothSocket bluetoothSocket, boolean reading) {
        commandRouter.connect(TransportType.BLUETOOTH_2, bluetoothSocket, null, null, null, false, null, null, null, null, null, null);
    }

    protected final void startBluetoothLeSession(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic writeCharacteristic, PipedInputStream gattOutputStream, boolean isTDES, Object applicationContextObject) {
        commandRouter.connect(TransportType.BLUETOOTH_4, null, bluetoothGatt, writeCharacteristic, gattOutputStream, false, applicationContextObject, null, null, null, null, null);
    }

    /**
     * Like every notify method below, this only posts a task holding this bridge and the
     * arguments. It returns at once, and the tasks run later on handler's thread in the order they
     * were posted.
     */
    protected final void notifyListUpdate(final List updateInfo) {
        handler.post(new NotifyListUpdateTask(this, updateInfo));
    }

    /**
     * waiting is cleared and the session state emptied before the connected task is queued, so
     * getStatus already lacks the value 4 when that task runs.
     */
    protected final void onBluetoothConnected(final BluetoothDevice device) {
        CommandRouter.waiting = false;
        clearState();
        handler.post(new OnBluetoothConnectedTask(this, device));
    }

    /**
     * The OTA controller hears of the disconnect first. The static BBDeviceController is dropped
     * only when its connection mode is BLUETOOTH, so later commands fall back to commandRouter; a
     * controller on another connection mode is kept.
     */
    protected final void onBluetoothDisconnected() {
        if (otaAvailable) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth 2.0 Disconnected");
            } catch (Throwable t) {}
        }

        if (controller != null && controller.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH) {
            controller.disconnectBT();
            controller = null;
        }

        clearState();
        handler.post(new OnBluetoothDisconnectedTask(this));
    }

    protected final void onBluetoothLeConnected(final BluetoothDevice device) {
        CommandRouter.waiting = false;
        clearState();
        handler.post(new OnBluetoothLeConnectedTask(this, device));
    }

    /**
     * Same sequence as onBluetoothDisconnected; the controller is also matched against
     * ConnectionMode.BLUETOOTH here.
     */
    protected final void onBluetoothLeDisconnected() {
        if (otaAvailable) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth Low Energy disconnected");
            } catch (Throwable t) {}
        }

        if (controller != null && controller.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH) {
            controller.disconnectBT();
            controller = null;
        }

        clearState();
        handler.post(new OnBluetoothLeDisconnectedTask(this));
    }

    /**
     * Each detach handler empties the session state before queuing its event task.
     */
    protected final void onUsbDetached() {
        clearState();
        handler.post(new OnUsbDetachedTask(this));
    }

    protected final void onSerialDetached() {
        clearState();
        handler.post(new OnSerialDetachedTask(this));
    }

    protected final void onHeadsetDetached() {
        clearState();
        handler.post(new OnHeadsetDetachedTask(this));
    }

    protected final void onGattDetached() {
        clearState();
        handler.post(new OnGattDetachedTask(this));
    }

    protected final void notifyCheckCardMode(final CheckCardModeInput checkCardMode) {
        handler.post(new NotifyCheckCardModeTask(this, checkCardMode));
    }

    protected final void notifyOpened() {
    	handler.post(new NotifyOpenedTask(this));
    }

    protected final void notifyClosed() {
    	handler.post(new NotifyClosedTask(this));
    }

    protected final void notifyStarted() {
    	handler.post(new NotifyStartedTask(this));
    }

    protected final void notifyStopped() {
    	handler.post(new NotifyStoppedTask(this));
    }

    protected final void notifyPaused() {
    	handler.post(new NotifyPausedTask(this));
    }

    protected final void notifyDisplayText(final DisplayText displayText) {
        handler.post(new NotifyDisplayTextTask(this, displayText));
    }

    protected final void notifyCode(final int code) {
        handler.post(new NotifyCodeTask(this, code));
    }

    protected final void notifyTransactionStage(final DeviceState stage) {
        handler.post(new NotifyTransactionStageTask(this, stage));
    }

    protected final void notifyTransactionInfo(final InterfaceStatus transactionInfo) {
        handler.post(new NotifyTransactionInfoTask(this, transactionInfo));
    }

    protected final void notifyDone() {
    	handler.post(new NotifyDoneTask(this));
    }

    protected final void notifyMessage(final String message) {
        handler.post(new StringNotifier(this, message));
    }

    protected final void notifyReady() {
    	handler.post(new NotifyReadyTask(this));
    }

    protected final void notifyPinEntrySource(final PinEntrySource pinEntrySource) {
        handler.post(new NotifyPinEntrySourceTask(this, pinEntrySource));
    }

    protected final void notifyListFlag(final List updateInfo, final boolean doneHttp) {
        handler.post(new NotifyListFlagTask(this, updateInfo, doneHttp));
    }

    public final void notifyDeviceFlag(final int flag, final boolean ret) {
        handler.post(new NotifyDeviceFlagTask(this, flag, ret));
    }

    protected final void notifyAborted() {
        handler.post(new NotifyAbortedTask(this));
    }

    protected final void notifyCompleted() {
        handler.post(new NotifyCompletedTask(this));
    }

    protected final void notifyList(final List updateInfo) {
        handler.post(new ListNotifier(this, updateInfo));
    }

    protected final void notifyPrompt(final String message) {
        handler.post(new NotifyPromptTask(this, message));
    }

    protected final void notifyTable(final Hashtable decodeData) {
        handler.post(new NotifyTableTask(this, decodeData));
    }

    protected final void notifyResult(final boolean result) {
        handler.post(new NotifyResultTask(this, result));
    }

    protected final void notifyFlagTable(final boolean hasEnvoyData, final Hashtable decodeData) {
        handler.post(new NotifyFlagTableTask(this, hasEnvoyData, decodeData));
    }

    protected final void notifyNotice(final String responseData) {
        handler.post(new NotifyNoticeTask(this, responseData));
    }

    protected final void notifyFlag(final boolean isError) {
        handler.post(new NotifyFlagTask(this, isError));
    }

    protected final void notifyTransactionData(final TransactionData transactionData) {
        handler.post(new NotifyTransactionDataTask(this, transactionData));
    }

    protected final void notifyWarning(final String responseData) {
        handler.post(new NotifyWarningTask(this, responseData));
    }

    protected final void notifyReceiptData(final ReceiptType receiptType, final Hashtable receiptData) {
        handler.post(new NotifyReceiptDataTask(this, receiptType, receiptData));
    }

    protected final void notifyConfigTable(final Hashtable decodedData) {
        handler.post(new ConfigTableTask(this, decodedData));
    }

    protected final void notifyOpenResult(final boolean success) {
        handler.post(new NotifyOpenResultTask(this, success));
    }

    protected final void notifyCloseResult(final boolean success) {
        handler.post(new NotifyCloseResultTask(this, success));
    }

    protected final void notifyFlagText(final boolean success, final String text) {
        handler.post(new NotifyFlagTextTask(this, success, text));
    }

    protected final void notifyFlagMessage(final boolean success, final String message) {
        handler.post(new NotifyFlagMessageTask(this, success, message));
    }

    protected final void notifyFlagReply(final boolean success, final String reply) {
        handler.post(new NotifyFlagReplyTask(this, success, reply));
    }

    protected final void notifyAlert(final String warningText) {
        handler.post(new NotifyAlertTask(this, warningText));
    }

    protected final void notifyDataTable(final Hashtable data) {
        handler.post(new NotifyDataTableTask(this, data));
    }

    protected final void notifyChoices(final String[] accountList) {
        handler.post(new NotifyChoicesTask(this, accountList));
    }

    protected final void notifyOptions(final String[] pinEntryTimeout) {
        handler.post(new NotifyOptionsTask(this, pinEntryTimeout));
    }

    protected final void notifyEnabled(final boolean success) {
        handler.post(new NotifyEnabledTask(this, success));
    }

    protected final void notifyToggled(final boolean success) {
        handler.post(new NotifyToggledTask(this, success));
    }

    protected final void notifyCardAction(final SoundType cardAction, final int positionValue) {
        handler.post(new NotifyCardActionTask(this, cardAction, positionValue));
    }

    protected final void notifyActive(final boolean success) {
        handler.post(new NotifyActiveTask(this, success));
    }

    protected final void notifyFlagDetails(final boolean status, final Hashtable decodeData) {
        handler.post(new NotifyFlagDetailsTask(this, status, decodeData));
    }

    protected final void notifyFlagResult(final boolean status, final Hashtable decodeData) {
        handler.post(new NotifyFlagResultTask(this, status, decodeData));
    }

    protected final void notifyFlagPayload(final boolean isBlePayload, final Hashtable decodeData) {
        handler.post(new NotifyFlagPayloadTask(this, isBlePayload, decodeData));
    }

    protected final void notifyFlagRecord(final boolean hasEnvoyData, final Hashtable decodeData) {
        handler.post(new NotifyFlagRecordTask(this, hasEnvoyData, decodeData));
    }

    protected final void notifyRequested(final boolean status) {
        handler.post(new NotifyRequestedTask(this, status));
    }

    protected final void notifyFlagSnapshot(final boolean isEnvoyPin, final Hashtable decodeData) {
        handler.post(new NotifyFlagSnapshotTask(this, isEnvoyPin, decodeData));
    }

    protected final void notifyConfirmed(final boolean status) {
        handler.post(new NotifyConfirmedTask(this, status));
    }

    protected final void notifyPayload(final Hashtable ledClickData) {
        handler.post(new NotifyPayloadTask(this, ledClickData));
    }

    protected final void notifyReceiptMessage(final ReceiptType receiptType, final String receiptData) {
        handler.post(new NotifyReceiptMessageTask(this, receiptType, receiptData));
    }

    protected final void notifyFlagSummary(final boolean hasEnvoyData, final Hashtable decodeData) {
        handler.post(new NotifyFlagSummaryTask(this, hasEnvoyData, decodeData));
    }

    protected final void notifyUnitTable(final CardStatusInput cfg, final Hashtable decodeData) {
        handler.post(new NotifyUnitTableTask(this, cfg, decodeData));
    }

    protected final void notifyAvailable(final boolean status) {
        handler.post(new NotifyAvailableTask(this, status));
    }

    protected final void notifyPhoneEntry(final PhoneEntryResult entryResult, final String data) {
        handler.post(new NotifyPhoneEntryTask(this, entryResult, data));
    }

    protected final void notifyPinEntry(final PinEntryResult entryResult, final Hashtable hashtable) {
        handler.post(new NotifyPinEntryTask(this, entryResult, hashtable));
    }

    protected final void notifyUnlocked(final boolean status) {
        handler.post(new NotifyUnlockedTask(this, status));
    }

    protected final void notifyFlagOutcome(final boolean hasResultData, final Hashtable resultData) {
        handler.post(new NotifyFlagOutcomeTask(this, hasResultData, resultData));
    }

    protected final void notifyPrintResult(final PrintResult printResult) {
        handler.post(new NotifyPrintResultTask(this, printResult));
    }

    protected final void notifyResultTable(final Hashtable cfg) {
        handler.post(new NotifyResultTableTask(this, cfg));
    }

    protected final void notifyFlagSetup(final boolean hasInputData, final Hashtable decodeData) {
        handler.post(new NotifyFlagSetupTask(this, hasInputData, decodeData));
    }

    protected final void notifyTerminalResult(final TagStatus terminalData, final String data) {
        handler.post(new NotifyTerminalResultTask(this, terminalData, data));
    }

    protected static void reset() {
    }

    protected final void notifyFlagStatus(final boolean hasResultData, final Hashtable resultData) {
        handler.post(new NotifyFlagStatusTask(this, hasResultData, resultData));
    }

    protected final void notifyFieldText(final String message) {
    	handler.post(new NotifyFieldTextTask(this, message));
    }

    protected final void notifyTransactionResult(final TransactionResult transactionResult) {
        handler.post(new NotifyTransactionResultTask(this, transactionResult));
    }

    protected final void notifyLocked(final boolean isSuccess) {
        handler.post(new NotifyLockedTask(this, isSuccess));
    }

    protected final void notifyCommand(final Hashtable viewData) {
        handler.post(new NotifyCommandTask(this, viewData));
    }

    protected final void notifyFlagCommand(final boolean isSuccess, final Hashtable viewData) {
        handler.post(new NotifyFlagCommandTask(this, isSuccess, viewData));
    }

    protected final void notifyTerminalStatus(final TagStatus terminalData) {
        handler.post(new NotifyTerminalStatusTask(this, terminalData));
    }

    protected static void clear() {
    }

    protected final void notifyFlagClear(final boolean isSuccess, final Hashtable viewData) {
        handler.post(new NotifyFlagClearTask(this, isSuccess, viewData));
    }

    protected final void notifyFeedback(final Hashtable pinViewData) {
    	handler.post(new NotifyFeedbackTask(this, pinViewData));
    }

    protected final void notifyInfoText(final String text) {
        handler.post(new NotifyInfoTextTask(this, text));
    }

    protected final void notifyFlagNotice(final boolean hasResultData, final String text) {
        handler.post(new NotifyFlagNoticeTask(this, hasResultData, text));
    }

    /**
     * While a stop is requested, one termination is swallowed: the flag is cleared, audioCodec is
     * restarted and nothing is posted. audioCodec must be non-null at that point.
     */
    protected final void notifyTermination(final HardwareStatus reason) {

    	if (stopRequested) {
    		stopRequested = false;
    		audioCodec.restart();
    	} else {
    		handler.post(new NotifyTerminationTask(this, reason));
    	}
    }

    /**
     * The task is posted in both cases; the static amount is overwritten only while no audio codec
     * exists.
     */
    protected final void notifyAmount(final double amountValue) {
        if (audioCodec == null) {
            amount = amountValue;
        }
    	handler.post(new NotifyAmountTask(this, amountValue));
    }

    protected final void notifyCleared() {
        handler.post(new NotifyClearedTask(this));
    }

    protected final void notifyReset() {
    	handler.post(new NotifyResetTask(this));
    }

    protected final void notifyBatteryLevel(final BatteryLevel batteryLevel) {
        handler.post(new NotifyBatteryLevelTask(this, batteryLevel));
    }

    protected final void notifyConnectionState() {
        handler.post(new NotifyConnectionStateTask(this));
    }

    /**
     * busy is cleared before posting, so getStatus and isDeviceReady already show the link free
     * when the task runs.
     */
    protected final void notifyAudioState(final boolean isSupport) {
    	CommandRouter.busy = false;
    	handler.post(new NotifyAudioStateTask(this, isSupport));
    }

    /**
     * Clears both flags, so a getStatus call right after this returns 0 unless a flag is set again
     * in between.
     */
    protected final void notifyReturned() {
    	CommandRouter.busy = false;
        CommandRouter.waiting = false;
        handler.post(new NotifyReturnedTask(this));
    }

    /**
     * After the OTA notice, busy is cleared and an existing codec is released. If audio is still
     * the transport, the link is dropped and startAudio runs at once; it reconnects only if the
     * router then reports no transport. With no codec, no restart is tried. The unplugged event is
     * posted last.
     */
    protected final void onAudioUnplugged() {
        if (otaAvailable) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Audio device unplugged");
            } catch (Throwable t) {}
        }

        CommandRouter.busy = false;
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
            if (getTransportType() == TransportType.AUDIO) {
                CommandRouter.disconnect(TransportType.AUDIO);
                startAudio();
            }
        }

        handler.post(new AudioUnpluggedTask(this));
    }

    protected final void notifyEnd() {
        handler.post(new NotifyEndTask(this));
    }

    protected final void notifyErrorInfo(final ErrorInfo errorInfo, final String details) {
        handler.post(new NotifyErrorInfoTask(this, errorInfo, details));
    }

    /**
     * Error codes also go to the OTA controller in three groups. COMM_ERROR, CRC_ERROR,
     * DEVICE_BUSY, INPUT_INVALID, WAITING_FOR_DEVICE and UNKNOWN go as a device error;
     * CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT and FIRMWARE_NOT_SUPPORTED as missing OTA support;
     * TIMEOUT as a timeout. Any other code skips that step. For example, the CMD_NOT_SUPPORT from
     * startDeviceSession while a controller is present goes as missing OTA support.
     */
    protected final void notifyErrorCode(final ErrorCode errorCode, final String key) {
        if (otaAvailable) {
            if (errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY ||
                    errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.WAITING_FOR_DEVICE || errorCode == ErrorCode.UNKNOWN) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device error");
                } catch (Throwable t) {}
            }
            if (errorCode == ErrorCode.CMD_NOT_AVAILABLE || errorCode == ErrorCode.CMD_NOT_SUPPORT || errorCode == ErrorCode.FIRMWARE_NOT_SUPPORTED) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                } catch (Throwable t) {}
            }
            if (errorCode == ErrorCode.TIMEOUT) {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                } catch (Throwable t) {}
            }
        }

        // Every error report clears busy before queuing the result, so isDeviceReady can be true
        // again while the task is still waiting to run.
        CommandRouter.busy = false;
        handler.post(new ResultNotifier(this, errorCode, key));
    }

    protected final void notifyEjected() {
    	handler.post(new NotifyEjectedTask(this));
    }

    protected final void notifyWaiting() {
    	handler.post(new NotifyWaitingTask(this));
    }

    protected final void notifyTimeout() {
    	handler.post(new NotifyTimeoutTask(this));
    }

    protected final void notifyReleased() {
    	handler.post(new NotifyReleasedTask(this));
    }

    protected final void notifySetup() {
    	handler.post(new NotifySetupTask(this));
    }

    protected final void notifyFlagEcho(final boolean hasResultData, final String data) {
        handler.post(new NotifyFlagEchoTask(this, hasResultData, data));
    }

    protected final void notifyTerminalData(final TerminalDataType dataType, final Hashtable data) {
        handler.post(new NotifyTerminalDataTask(this, dataType, data));
    }

    protected final void notifyReversalData(final String reversalData) {
        // The lambda reads listener when it runs, not when it is posted.
        handler.post(() -> listener.onReturnReversalData(reversalData));
    }

    protected final void notifyIdle() {
    	handler.post(new NotifyIdleTask(this));
    }

    protected final void notifyLabel(final String message) {
    	handler.post(new NotifyLabelTask(this, message));
    }

    protected final void notifyTableH(final Hashtable decodeData) {
        handler.post(new NotifyTableHTask(this, decodeData));
    }

    protected final void notifyPowered(final boolean turnChrgerOff) {
        handler.post(new NotifyPoweredTask(this, turnChrgerOff));
    }

    protected final void notifyStatusText(final String text) {
        handler.post(new NotifyStatusTextTask(this, text));
    }

    protected final void notifyStatusMessage(final StatusType sts, final String notice) {
        handler.post(new NotifyStatusMessageTask(this, sts, notice));
    }

    protected final void notifyStatusPair(final StatusType sts, final StatusDetail detail, final String altText) {
        handler.post(new NotifyStatusPairTask(this, sts, detail, altText));
    }

    protected final void notifyStatusFlag(final StatusType sts, final boolean flag) {
        handler.post(new NotifyStatusFlagTask(this, sts, flag));
    }

    protected final void notifyIndex(final int statusDetail) {
        handler.post(new NotifyIndexTask(this, statusDetail));
    }

    protected final void notifyAcknowledged(final boolean status) {
        handler.post(new NotifyAcknowledgedTask(this, status));
    }


    /*============================================================================================
                    Members that BBDeviceController, its connect task and EmvSwipeController call
     ============================================================================================*/

    /**
     * Starts a classic Bluetooth session over the streams of a socket that is already connected.
     */
    public final void connectBluetooth2(InputStream inputStream, OutputStream outputStream) {
        ensureController();
        if (CommandRouter.getTransportType() != TransportType.NONE) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        // The caller's streams go in the stream-pair slots. Then onBluetoothConnected runs with a
        // null device, clearing waiting and the session state; the outcome of connect is not
        // checked first.
        commandRouter.connect(TransportType.BLUETOOTH_2, null, null, null, null, false, null, null, inputStream, outputStream, null, null);
        onBluetoothConnected(null);
    }

    /**
     * Starts a Bluetooth LE session: commands are written to the tx characteristic, answers come
     * through the piped stream that the GATT callback fills from the rx characteristic.
     */
    public final void connectBluetooth4(BluetoothGattCharacteristic txCharacteristic, BluetoothGattCharacteristic rxCharacteristic, PipedInputStream pipedInputStream, BluetoothGatt gatt) {
        ensureController();
        if (CommandRouter.getTransportType() != TransportType.NONE) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        // Goes through bluetoothLink rather than commandRouter, with this bridge's application
        // context as the context object.
        bluetoothLink.connectLe(gatt, txCharacteristic, pipedInputStream, appContext);
    }

    /**
     * The controller's audio mode, set after startAudio(): when set, the volume is raised 300 ms
     * after each request instead of at once.
     */
    public final void setSecureMode(boolean audioMode) {
        // BridgeState is shared, so the flag applies to every bridge and stays until it is set
        // again; adjustMediaVolume reads it on each call.
        BridgeState.delayVolumeAdjust = audioMode;
    }

    public final void disconnect() {
        // BBDeviceController calls this after stop() too, so it reads the link without ensureController().
        CommandRouter.disconnect(CommandRouter.getTransportType());
    }

    public final void disconnectBtv2() {
        ensureController();
        CommandRouter.disconnect(TransportType.BLUETOOTH_2);
    }

    public final void disconnectBtv4() {
        ensureController();
        CommandRouter.disconnect(TransportType.BLUETOOTH_4);
    }

    /**
     * The status word BBDeviceController reads: bit 0 is the reader's SPoC flag, which this bridge
     * never sets (it has no SPoC channel); bit 1: a command waits for its answer; bit 2: a link is
     * being set up.
     */
    public final int getStatus() {
        // Example: busy and waiting both true give 2 | 4 = 6, busy alone gives 2, and neither
        // gives 0.
        return (CommandRouter.busy ? 2 : 0) | (CommandRouter.waiting ? 4 : 0);
    }

    /**
     * Ready for a command: connected and no command waiting.
     */
    public final boolean isDeviceReady() {
        // isConnected calls ensureController, so this throws after stop(). Only busy is tested,
        // not waiting.
        return isConnected() && !CommandRouter.busy;
    }

    public final boolean isSessionInitialized() {
        ensureController();
        return commandRouter.isSessionInitialized();
    }

    /**
     * These one-line commands have no BBDeviceController branch: they go to commandRouter even
     * while a controller is present.
     */
    public final void sendFinalConfirm(boolean isConfirmed, String tlv) { ensureController(); commandRouter.sendFinalConfirmResult(isConfirmed, tlv); }
    public final void sendServerConnectivity(boolean isConnected) { ensureController(); commandRouter.sendServerConnectivity(isConnected); }
    public final void bypassPinEntry() { ensureController(); commandRouter.bypassPinEntry(); }
    public final void cancelPinEntry() { ensureController(); commandRouter.cancelPinEntry(); }
    public final void sendPinEntryResult(String pin) { ensureController(); commandRouter.sendPinEntryResult(pin); }
    public final void displayPrompt(Hashtable<String, Object> data) { ensureController(); commandRouter.displayPrompt(data); }
    public final void cancelDisplayPrompt() { ensureController(); commandRouter.cancelDisplayPrompt(); }
    public final void controlLED(Hashtable<String, Object> data) { ensureController(); commandRouter.controlLED(data); }
    public final void encryptPin(Hashtable<String, Object> data) { ensureController(); commandRouter.encryptPin(data); }
    public final void enterStandbyMode() { ensureController(); commandRouter.enterStandbyMode(); }
    public final void powerDown() { ensureController(); commandRouter.powerDown(); }
    public final void findCAPKLocation(Hashtable<String, String> data) { ensureController(); commandRouter.findCAPKLocation(data); }
    public final void getCAPKDetail(String location) { ensureController(); commandRouter.getCAPKDetail(location); }
    public final void getCAPKList() { ensureController(); commandRouter.getCAPKList(); }
    public final void updateCapk(String capkTlv) { ensureController(); commandRouter.updateCapk(capkTlv); }
    public final void getDeviceInfoLegacy() { ensureController(); commandRouter.getDeviceInfoLegacy(); }
    public final void getEmvReport(String index) { ensureController(); commandRouter.getEmvReport(index); }
    public final void getEmvReportList() { ensureController(); commandRouter.getEmvReportList(); }
    public final void getKsn() { ensureController(); commandRouter.getKsn(); }
    public final void initSession(String vendorToken) { ensureController(); commandRouter.initSession(vendorToken); }
    public final void resetSession() { ensureController(); commandRouter.resetSession(); }
    public final void isDeviceHere() { ensureController(); commandRouter.isDeviceHere(); }
    public final void injectSessionKey(Hashtable<String, String> data) { ensureController(); commandRouter.injectSessionKey(data); }
    public final void startNfcDetection(Hashtable<String, Object> data) { ensureController(); commandRouter.startNfcDetection(data); }
    public final void stopNfcDetection(Hashtable<String, Object> data) { ensureController(); commandRouter.stopNfcDetection(data); }
    public final void nfcDataExchange(Hashtable<String, Object> data) { ensureController(); commandRouter.nfcDataExchange(data); }
    public final void powerOnIcc(Hashtable<String, Object> data) { ensureController(); commandRouter.powerOnIcc(data); }
    public final void powerOffIcc() { ensureController(); commandRouter.powerOffIcc(); }
    public final void sendApdu(Hashtable<String, Object> data) { ensureController(); commandRouter.sendApdu(data); }
    /**
     * Like startAidLoad, the AID, GPRS and WiFi commands record the connection type before
     * routing.
     */
    public final void readAID(String index) { ensureController(); connectionType = ConnectionType.AID; commandRouter.readAID(index); }
    public final void updateAID(Hashtable<String, String> data) { ensureController(); connectionType = ConnectionType.AID; commandRouter.updateAID(data); }
    public final void readGprsSettings() { ensureController(); connectionType = ConnectionType.GPRS; commandRouter.readGprsSettings(); }
    public final void updateGprsSettings(Hashtable<String, String> data) { ensureController(); connectionType = ConnectionType.GPRS; commandRouter.updateGprsSettings(data); }
    public final void readWiFiSettings() { ensureController(); connectionType = ConnectionType.WIFI; commandRouter.readWiFiSettings(); }
    public final void updateWiFiSettings(Hashtable<String, String> data) { ensureController(); connectionType = ConnectionType.WIFI; commandRouter.updateWiFiSettings(data); }
    public final void resetBluetoothMode() { ensureController(); commandRouter.resetBluetoothMode(); }
    public final void sendCancel() { ensureController(); commandRouter.sendCancel(); }
    public final void sendSPoCCommand(String data) { ensureController(); commandRouter.sendSPoCCommand(data); }
    public final void startAutoConfig() { ensureController(); commandRouter.startAutoConfig(); }
    public final void stopAutoConfig() { ensureController(); commandRouter.stopAutoConfig(); }
    public final void powerOff() { ensureController(); commandRouter.powerOff(); }
    public final void clearPendingText() { ensureController(); commandRouter.clearPendingText(); }
    public final void readVersion() { ensureController(); commandRouter.readVersion(); }
    public final void startBluetooth(String name) { ensureController(); commandRouter.startBluetooth(name); }
    public final void readTags(Hashtable<String, ?> tags) { ensureController(); commandRouter.readTags(tags); }

    /*
     * The enums of this layer, one declaration each (constants: the union over every user).
     */
    public enum ConnectionType { GENERAL, AID, GPRS, WIFI }
    /**
     * NONE means no link, and each public method that opens a link requires it.
     */
    public enum TransportType { NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB }
    /**
     * Chosen by detectDeviceModel from the SDK level alone.
     */
    public enum DeviceModel { WisePOS1, WisePOS2 }
    /**
     * Returned by checkSerialLibraries; only OK lets startSerial continue.
     */
    public enum SerialStatus { OK, SERIAL_PORT_LIB_NOT_FOUND, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, POS_LIB_ERROR }
    /**
     * notifyErrorCode forwards some of these to the OTA controller in the groups listed there.
     */
    public enum ErrorCode { BLUETOOTH_PERMISSION_DENIED, BTV4_NOT_SUPPORTED, CASHBACK_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_AUDIO, FAIL_TO_START_BTV2, FAIL_TO_START_SERIAL, FIRMWARE_NOT_SUPPORTED, HARDWARE_NOT_SUPPORTED, ILLEGAL_STATE, INPUT_INVALID, INVALID_FUNCTION_IN_CURRENT_MODE, PCI_ERROR, TAMPER, TIMEOUT, UNKNOWN, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE }
    /**
     * checkCard maps each constant to the BBDeviceController.CheckCardMode of the same name.
     */
    public enum CheckCardModeInput { SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY }
    /**
     * setAmount maps each constant to the BBDeviceController.TransactionType of the same name.
     */
    public enum TransactionTypeInput { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL }
    /**
     * startEmvTransaction maps each constant to the BBDeviceController.EmvOption of the same name.
     */
    public enum EmvOptionInput { START, START_WITH_FORCE_ONLINE }
    /**
     * Converted by EnumMapper.toCurrencyCharacters for enableAmountInput and setAmount.
     */
    public enum CurrencyCharacterInput { A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL }
    public enum TagStatus { SUCCESS, TAG_NOT_FOUND, INVALID_LENGTH, INVALID_TLV_FORMAT, BOOTLOADER_NOT_SUPPORTED, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE }
    public enum ReceiptType { NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY, KEY_ERROR }
    public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS, CANCELED, TIMEOUT, NOT_ACCEPTED }
    public enum PinEntryResult { ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_PIN_LENGTH, INCORRECT_PIN, KEY_ERROR }
    public enum PhoneEntryResult { ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS }
    public enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR }
    public enum PinEntrySource { PHONE, KEYPAD }
    public enum BatteryLevel { LOW, CRITICALLY_LOW }
    public enum DisplayText { APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, REMOVE_CARD, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, PROCESSING, LAST_PIN_TRY, INSERT_OR_TAP_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, TAP_CARD_AGAIN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED, NO_EMV_APPS, AMOUNT, AMOUNT_OK_OR_NOT, CANCEL_OR_ENTER, CARD_ERROR, PROCESSING_ERROR, USE_CHIP_READER, WELCOME, PRESENT_ONLY_ONE_CARD, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED, CAPK_LOADING_FAILED }
    public enum ErrorInfo { SessionError_FirmwareNotSupported, SessionError_InvalidSession, SessionError_InvalidVendorToken, SessionError_SessionNotInitialized }
    public enum TerminalDataType { SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED }
    public enum CardStatusInput { WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED }
    public enum RandomNumberModeInput { BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY }
    public enum KeyTypeInput { TEK, TAK, TPK }
    public enum MacAlgorithmInput { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }
    public enum PaddingTypeInput { ZERO_PADDING, PKCS7 }
    public enum ReadModeInput { READ_1ST, READ_NEXT }
    public enum AppTypeInput { VAS, DUAL, SINGLE, PAYMENT }
    public enum HardwareStatus { PHONE_NOT_SUPPORTED, INTERRUPTED }
    public enum SoundType { SUCCESS, ALERT }
    public enum LedModeInput { DEFAULT, ON, OFF, FLASH }
    public enum DeviceState {}
    public enum InterfaceStatus { NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESS, PROCESSING_ERROR_OR_CARD_NOT_REMOVED }
    public enum StatusType {}
    public enum StatusDetail {}
}
