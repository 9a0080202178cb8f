/*
 * Carries DeviceBridge's requests to a card reader as framed commands, and turns the reader's
 * frames back into calls on the bridge. One router at a time holds the link: connect() takes it,
 * records the transport in shared static state and starts a reader thread, and send() refuses
 * every command until then. Commands are framed on the caller's thread and written in call order
 * by a single sender thread. Only one non-reply command may be pending at a time, guarded by the
 * static busy flag; reply commands pass that guard and may wait as a step. The reader thread
 * checks each frame, and onFrame() matches it to the step, then to the pending command, and
 * otherwise treats it as an event.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.bbdevice001.DeviceBridge.BatteryLevel;
import com.bbpos.bbdevice001.DeviceBridge.CardStatusInput;
import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.DisplayText;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.PhoneEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntryResult;
import com.bbpos.bbdevice001.DeviceBridge.PinEntrySource;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;
import com.bbpos.bbdevice001.DeviceBridge.TagStatus;
import com.bbpos.bbdevice001.DeviceBridge.TerminalDataType;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;
import com.bbpos.bbdevice001.DeviceBridge.TransportType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The command layer under DeviceBridge. Each command goes to the reader as one frame over the open
 * link; frames from the reader are answers to the pending command or requests and events of the
 * reader, and each reaches the bridge's notify method of its kind.
 *
 * Frame: the packet DataPacket serializes (command, status, length in 2 bytes high first, data,
 * XOR of all bytes before it) between AA and BB, with AA, BB and CC inside escaped by a CC, as
 * BluetoothManager frames it. Status 00 is success, F1 a refused command, F3 a timeout. Data is
 * UTF-8 text: tables as key=value lines, lists as one item per line.
 */
final class CommandRouter {

    /** Kinds of answer; each names the notify method the answer reaches. */
    private enum Kind {
        /**
         * answer() has a case for every kind except REPLY, and send() never makes a REPLY command
         * the step or the pending command, so a REPLY kind never reaches answer().
         */
        DEVICE_INFO, CHECK_CARD, CANCEL, CONFIRM, PIN, PHONE, EMV, READ_SETTING, UPDATE_SETTING, CARD_DATA,
        CARD_NUMBER, PRINT, ENABLE, DISABLE, SET, REQUEST, RESET, KSN, ENCRYPT_PIN, ENCRYPT_DATA, APDU,
        ICC_ON, ICC_OFF, NFC_DETECT, NFC_EXCHANGE, AID_READ, AID_UPDATE, REPORT, VERIFY,
        DISPLAY, SETTING, INJECT, TAGS, SESSION, SESSION_END, AUTO_CONFIG, STANDBY, POWER_DOWN, CAPK_LIST,
        CAPK_DETAIL, TRACK, DUKPT, REPLY
    }

    /**
     * The commands. Codes under 0xB0 are those BBDeviceController sends for the same job; the
     * others are this layer's own. A REPLY answers a request of the reader within a running
     * command and is sent even while that command is pending, as are the cancels and the session
     * reset (stopAudio resets the session whatever is pending).
     */
    private enum Cmd {
        /**
         * Several commands share a code, such as DEVICE_INFO and DEVICE_INFO_LEGACY on 0x08,
         * EMV_CARD_DATA and EMV_CARD_NUMBER on 0x2C, and INPUT_AMOUNT and INPUT_AMOUNT_OFF on
         * 0x5C. onFrame() matches by code against whichever Cmd is pending or waiting, so an
         * answer is handled according to the Cmd that was sent, not the code alone.
         */
        DEVICE_INFO(0x08, Kind.DEVICE_INFO), DEVICE_INFO_LEGACY(0x08, Kind.DEVICE_INFO), KSN(0x09, Kind.KSN),
        CHECK_CARD(0x7A, Kind.CHECK_CARD), CANCEL_CHECK_CARD(0x7E, Kind.CANCEL, true),
        SET_AMOUNT(0x7C, Kind.CONFIRM, true), CANCEL_SET_AMOUNT(0x04, Kind.CONFIRM, true), RESET_AMOUNT(0xB0, Kind.RESET),
        PIN_ENTRY(0x70, Kind.PIN), PIN_CANCEL(0x0A, Kind.PIN, true), PIN_RESULT(0x0B, Kind.REPLY, true),
        PHONE(0x72, Kind.PHONE), PHONE_CANCEL(0x74, Kind.PHONE, true),
        START_EMV(0x86, Kind.EMV), SELECT_APP(0x06, Kind.REPLY, true), ONLINE_RESULT(0x12, Kind.REPLY, true),
        TERMINAL_TIME(0x80, Kind.REPLY, true), FINAL_CONFIRM(0x24, Kind.REPLY, true), SERVER_REPLY(0x0C, Kind.REPLY, true),
        INPUT_AMOUNT(0x5C, Kind.ENABLE), INPUT_AMOUNT_OFF(0x5C, Kind.DISABLE, true),
        UPDATE_SETTING(0x46, Kind.UPDATE_SETTING), READ_SETTING(0x48, Kind.READ_SETTING),
        EMV_CARD_DATA(0x2C, Kind.CARD_DATA), EMV_CARD_NUMBER(0x2C, Kind.CARD_NUMBER),
        CAPK_LIST(0x6E, Kind.CAPK_LIST), CAPK_DETAIL(0x64, Kind.CAPK_DETAIL), CAPK_LOCATION(0x66, Kind.SETTING),
        CAPK_UPDATE(0x68, Kind.SET), REPORT_LIST(0x6A, Kind.REPORT), REPORT(0x6C, Kind.REPORT),
        SESSION_KEY(0xA2, Kind.INJECT), ICC_ON(0x26, Kind.ICC_ON), ICC_OFF(0x28, Kind.ICC_OFF), APDU(0x78, Kind.APDU),
        ENCRYPT_DATA(0x42, Kind.ENCRYPT_DATA), SPOC(0x90, Kind.REQUEST), CANCEL(0x0D, Kind.CANCEL, true),
        DEVICE_SESSION(0xB1, Kind.SESSION), SECURE_SESSION(0xB2, Kind.SESSION), INIT_SESSION(0xB3, Kind.SESSION),
        RESET_SESSION(0xB4, Kind.SESSION_END, true), PIN_PAD(0xB5, Kind.PIN), ACCOUNT_ON(0xB6, Kind.ENABLE),
        ACCOUNT_OFF(0xB7, Kind.DISABLE, true), CONFIG(0xB8, Kind.DEVICE_INFO), STATUS(0xB9, Kind.DEVICE_INFO),
        DISPLAY(0xBA, Kind.DISPLAY), FIRMWARE(0xBB, Kind.DEVICE_INFO), CARD_DATA(0xBC, Kind.SET),
        STOP_PIN(0xBD, Kind.PIN, true), SECURE_DATA(0xBE, Kind.ENCRYPT_DATA), CARD_INFO(0xBF, Kind.SET),
        CARD_DETECT(0xC0, Kind.CHECK_CARD), CHANNEL(0xC1, Kind.REQUEST), CARD_READER(0xC2, Kind.TRACK),
        STOP_CARD_READ(0xC3, Kind.CANCEL, true), REQUEST_PIN(0xC4, Kind.PIN), AID_LOAD(0xC5, Kind.AID_UPDATE),
        GPRS_CONFIG(0xC6, Kind.SETTING), WIFI_CONFIG(0xC7, Kind.SETTING), AUTH(0xC8, Kind.VERIFY),
        AUTH_RESULT(0xC9, Kind.REPLY, true), TERMINAL_MESSAGE(0xCA, Kind.DISPLAY), PRINT_DATA(0xCB, Kind.REPLY, true),
        ACCOUNT_ENTRY(0xCC, Kind.PHONE), PRINT(0xCD, Kind.PRINT), RECEIPT_INFO(0xCE, Kind.SET),
        SIGNATURE_CAPTURE(0xCF, Kind.DUKPT), CARD_PRESENT(0xD0, Kind.CHECK_CARD), TRANSACTION_DATA(0xD1, Kind.SET),
        AID_SELECT(0xD2, Kind.AID_READ), GPRS_SETUP(0xD3, Kind.SET), SIGNATURE(0xD4, Kind.DUKPT),
        WIFI_SETUP(0xD5, Kind.SET), VERIFY(0xD6, Kind.VERIFY), SECURE(0xD7, Kind.REQUEST), QUERY_ACCOUNT(0xD8, Kind.DEVICE_INFO),
        AID_READ(0xD9, Kind.AID_READ), AID_UPDATE(0xDA, Kind.AID_UPDATE), GPRS_READ(0xDB, Kind.SETTING),
        WIFI_READ(0xDC, Kind.SETTING), PROMPT(0xDD, Kind.DISPLAY), PROMPT_CANCEL(0xDE, Kind.DISPLAY, true),
        LED(0xDF, Kind.SET), ENCRYPT_PIN(0xE0, Kind.ENCRYPT_PIN), STANDBY(0xE1, Kind.STANDBY), POWER_DOWN(0xE2, Kind.POWER_DOWN),
        DEVICE_HERE(0xE3, Kind.REQUEST), NFC_DETECT(0xE4, Kind.NFC_DETECT), NFC_STOP(0xE5, Kind.NFC_DETECT, true),
        NFC_EXCHANGE(0xE6, Kind.NFC_EXCHANGE), BLUETOOTH_MODE(0xE7, Kind.RESET), AUTO_CONFIG(0xE8, Kind.AUTO_CONFIG),
        AUTO_CONFIG_STOP(0xE9, Kind.AUTO_CONFIG, true), POWER_OFF(0xEA, Kind.POWER_DOWN), CLEAR_TEXT(0xEB, Kind.DISPLAY),
        VERSION(0xEC, Kind.DEVICE_INFO), READ_TAGS(0xED, Kind.TAGS), BLUETOOTH(0xEE, Kind.REQUEST);

        /**
         * Codes above 0x7F become negative bytes here, for example 0xE1 becomes -31. onFrame() and
         * event() compare byte with byte, so the match still holds.
         */
        final byte code;
        final Kind kind;
        /**
         * A reply command neither checks nor takes the busy slot in send(), so it goes out while
         * another command is pending.
         */
        final boolean reply;

        /**
         * Most commands are not replies and take the busy slot.
         */
        Cmd(int code, Kind kind) {
            this(code, kind, false);
        }

        Cmd(int code, Kind kind, boolean reply) {
            this.code = (byte) code;
            this.kind = kind;
            this.reply = reply;
        }
    }

    /** Events the reader sends without a command of its own. */
    private static final byte EVENT_DISPLAY_TEXT = (byte) 0xF6, EVENT_CLEAR_DISPLAY = (byte) 0xF7,
            EVENT_BATTERY_LOW = (byte) 0xF8, EVENT_BATCH_DATA = (byte) 0xF9, EVENT_PRINT_DATA = (byte) 0xFA,
            EVENT_POWER_DOWN = (byte) 0xFB, EVENT_POWER_BUTTON = (byte) 0xFC, EVENT_RESET = (byte) 0xFD;

    /** A command waits for its answer. */
    static volatile boolean busy = false;
    /** A link is being set up. */
    static volatile boolean waiting = false;
    /**
     * This is shared by every router. NONE means no link is open, and send() then refuses with
     * COMM_LINK_UNINITIALIZED.
     */
    private static TransportType transportType = TransportType.NONE;
    /** The router that owns the open link. */
    private static volatile CommandRouter linked;
    /**
     * Never null: setCurrency() turns null into "", so setAmount() can test the length directly.
     */
    private static String currency = "";

    private final DeviceBridge bridge;
    /**
     * A single thread writes the frames in the order send() queued them, off the caller's thread.
     * As a daemon, it does not keep the process alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable job) {
            Thread thread = new Thread(job, "CommandRouter-send");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** The command whose answer ends it; busy while set. */
    private volatile Cmd pending;
    /** A reply sent within the pending command that waits for an answer of its own. */
    private volatile Cmd step;
    /**
     * Stored when CHECK_CARD is sent, and reported when the reader's empty "waiting" answer
     * arrives. CARD_DETECT and CARD_PRESENT share the CHECK_CARD kind but do not set this, so
     * their waiting notice reports the mode stored last, which may still be null.
     */
    private CheckCardModeInput checkCardMode;
    /**
     * Set from the status of any SESSION-kind answer and cleared by a SESSION_END answer; nothing
     * else changes it.
     */
    private boolean sessionInitialized = false;
    /**
     * These streams belong to this router from connect() until close() nulls them.
     */
    private InputStream input;
    private OutputStream output;
    private BluetoothSocket socket;
    /**
     * close() nulls this field, which is what tells read() that a stream end came from the app's
     * own teardown rather than a detach.
     */
    private Thread reader;

    CommandRouter(DeviceBridge bridge) {
        this.bridge = bridge;
    }

    /** Clears the command state; the link, if any, stays. */
    void initialize() {
        // busy is static, so this frees the command slot for every router, not only this one.
        busy = false;
        pending = null;
        step = null;
    }

    /** This router still holds the open link. */
    boolean isLinked() {
        // A later connect() on another router replaces linked, and this router then sees false
        // here and drops its queued frames in write().
        return linked == this;
    }

    static TransportType getTransportType() {
        return transportType;
    }

    /**
     * A null code clears the stored currency, so setAmount() adds none.
     */
    static void setCurrency(String currencyCode) {
        currency = currencyCode == null ? "" : currencyCode;
    }

    static void startSecureSession() {
        // Goes through whichever router holds the link. When no link is open, nothing is sent and
        // no error is reported.
        if (linked != null) {
            linked.send(Cmd.SECURE_SESSION, null);
        }
    }

    /**
     * Opens the link on this router. Classic Bluetooth reads and writes the socket (or the two
     * streams in the serial slots); LE writes the characteristic through the GATT and reads the
     * piped stream; serial and USB use their streams; audio sends through the bridge's codec.
     */
    synchronized void connect(TransportType type, BluetoothSocket bluetoothSocket, final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, InputStream gattInput, boolean reading, Object appContext,
            Hashtable<String, Object> params, InputStream serialIn, OutputStream serialOut, InputStream usbIn, OutputStream usbOut) {
        // The flag stays true for the whole set-up. It is cleared both on success and when opening
        // the socket streams fails.
        waiting = true;
        try {
            // With a socket, its streams are used. getInputStream() or getOutputStream() may
            // throw, and then the link is not taken and COMM_ERROR is reported.
            if (type == TransportType.BLUETOOTH_2 && bluetoothSocket != null) {
                socket = bluetoothSocket;
                input = bluetoothSocket.getInputStream();
                output = bluetoothSocket.getOutputStream();
            } else if (type == TransportType.BLUETOOTH_2 || type == TransportType.SERIAL) {
                input = serialIn;
                output = serialOut;
            } else if (type == TransportType.BLUETOOTH_4) {
                input = gattInput;
                // Bytes are gathered until flush(). write() below flushes after each frame, so
                // each whole frame goes out in one characteristic write.
                output = new OutputStream() {
                    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

                    @Override
                    public void write(int b) {
                        frame.write(b);
                    }

                    @Override
                    public void flush() {
                        characteristic.setValue(frame.toByteArray());
                        gatt.writeCharacteristic(characteristic);
                        frame.reset();
                    }
                };
            } else if (type == TransportType.USB) {
                input = usbIn;
                output = usbOut;
            } else if (type == TransportType.AUDIO) {
                // Audio sets no streams here, so input stays null and no reader starts now.
                // write() starts one on the codec's stream after the first frame is sent.
                BridgeState.running = true;
            }
        } catch (IOException e) {
            waiting = false;
            bridge.notifyErrorCode(ErrorCode.COMM_ERROR, e.getMessage());
            return;
        }
        // Taking the link does not close a router that held it before. That router's later writes
        // are dropped, and its reader reports no detach, because both check linked == this.
        transportType = type;
        linked = this;
        // Only this router's pending command is cleared; busy is shared and freed for all.
        busy = false;
        pending = null;
        // Input can be null, for example for audio or when null streams are passed, and then no
        // reader thread runs yet.
        if (input != null) {
            startReader(input);
        }
        waiting = false;
    }

    /**
     * Closes the link of the given transport, if that is the open one. The reader ends without
     * reporting a detach.
     */
    static void disconnect(TransportType type) {
        // linked is read once so that the check and the close act on the same router even if
        // connect() runs meanwhile.
        CommandRouter router = linked;
        // Closing a transport that is not the open one does nothing; for example, disconnect(USB)
        // leaves an open BLUETOOTH_2 link as it is.
        if (router == null || transportType != type) {
            return;
        }
        // linked is cleared before the streams close. When the reader thread then fails on the
        // closed stream, read() sees linked != this and reports no detach.
        linked = null;
        transportType = TransportType.NONE;
        busy = false;
        router.close();
    }

    private synchronized void close() {
        // A pending command of a closed link will never be answered, so it is dropped here.
        pending = null;
        reader = null;
        // All three closes share one try; if one throws, the later ones are skipped, but the
        // fields below are cleared in every case.
        try {
            if (socket != null) {
                socket.close();
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            // the link is gone either way
        }
        socket = null;
        input = null;
        output = null;
    }

    /*============================================================================================
                                                Commands
     ============================================================================================*/

    void startDeviceSession() { send(Cmd.DEVICE_SESSION, null); }
    /**
     * Each wrapper drops send()'s boolean. A refusal reaches the app only through notifyErrorCode.
     */
    void checkCard(Hashtable<String, Object> data) { send(Cmd.CHECK_CARD, data); }
    void cancelCheckCard() { send(Cmd.CANCEL_CHECK_CARD, null); }
    void cancelGetPhoneNumber() { send(Cmd.PHONE_CANCEL, null); }
    void startPinPad() { send(Cmd.PIN_PAD, null); }
    /**
     * SELECT_APP is a REPLY command, so "FF" goes out even while START_EMV is pending.
     * selectApplication() sends the index as decimal text instead, for example 2 becomes "2".
     */
    void cancelSelectApplication() { send(Cmd.SELECT_APP, "FF"); }
    void cancelSetAmount() { send(Cmd.CANCEL_SET_AMOUNT, null); }
    void disableAccountSelection() { send(Cmd.ACCOUNT_OFF, null); }
    /**
     * INPUT_AMOUNT_OFF is a reply command of kind DISABLE, so it becomes the step, and its answer
     * is matched before a pending INPUT_AMOUNT that uses the same code.
     */
    void disableInputAmount() { send(Cmd.INPUT_AMOUNT_OFF, "0"); }
    void enableAccountSelection(Hashtable<String, ?> data) { send(Cmd.ACCOUNT_ON, data); }
    void enableInputAmount(Hashtable<String, Object> data) { send(Cmd.INPUT_AMOUNT, data); }
    void encryptDataWithSettings(Hashtable<String, ?> data) { send(Cmd.ENCRYPT_DATA, data); }
    void getConfig(Hashtable<String, String> data) { send(Cmd.CONFIG, data); }
    void getStatus(Hashtable<String, String> data) { send(Cmd.STATUS, data); }
    void setDisplay(String message) { send(Cmd.DISPLAY, message); }
    void getFirmware() { send(Cmd.FIRMWARE, null); }
    void getDeviceInfo() { send(Cmd.DEVICE_INFO, null); }
    /**
     * These payload texts are the only difference on the wire between commands that share a code:
     * "legacy" for 0x08, and "data" and "number" for 0x2C.
     */
    void getDeviceInfoLegacy() { send(Cmd.DEVICE_INFO_LEGACY, "legacy"); }
    void getKsn() { send(Cmd.KSN, null); }
    void getEmvCardData() { send(Cmd.EMV_CARD_DATA, "data"); }
    void getEmvCardNumber() { send(Cmd.EMV_CARD_NUMBER, "number"); }
    void setCardData(String cardData) { send(Cmd.CARD_DATA, cardData); }
    void stopPinCheck() { send(Cmd.STOP_PIN, null); }
    void getSecureData(Hashtable<String, String> data) { send(Cmd.SECURE_DATA, data); }
    void setCardInfo(String cardInfo) { send(Cmd.CARD_INFO, cardInfo); }
    void enableCardDetect() { send(Cmd.CARD_DETECT, null); }
    void startChannel(Hashtable<String, String> data) { send(Cmd.CHANNEL, data); }
    void startCardReader() { send(Cmd.CARD_READER, null); }
    void stopCardRead() { send(Cmd.STOP_CARD_READ, null); }
    void requestPin(Hashtable<String, String> settings) { send(Cmd.REQUEST_PIN, settings); }
    void startAidLoad(String data) { send(Cmd.AID_LOAD, data); }
    void startGprsConfig() { send(Cmd.GPRS_CONFIG, null); }
    void readTerminalSetting(String tags) { send(Cmd.READ_SETTING, tags); }
    void startWifiConfig() { send(Cmd.WIFI_CONFIG, null); }
    void selectApplication(int index) { send(Cmd.SELECT_APP, String.valueOf(index)); }
    void startAuth(Hashtable<String, String> data) { send(Cmd.AUTH, data); }
    /**
     * The flag is sent as "1" or "0". The two-argument form puts the TLV on the next line, for
     * example (true, tlv) gives "1\n" followed by the tlv.
     */
    void sendFinalConfirmResult(boolean isConfirmed) { send(Cmd.FINAL_CONFIRM, isConfirmed ? "1" : "0"); }
    void sendFinalConfirmResult(boolean isConfirmed, String tlv) { send(Cmd.FINAL_CONFIRM, (isConfirmed ? "1" : "0") + "\n" + tlv); }
    void sendAuthResult(boolean isOnline, String tlv) { send(Cmd.AUTH_RESULT, (isOnline ? "1" : "0") + "\n" + tlv); }
    void sendOnlineProcessResult(String tlv) { send(Cmd.ONLINE_RESULT, tlv); }
    void sendTerminalMessage(String tlv) { send(Cmd.TERMINAL_MESSAGE, tlv); }
    void sendPrintData(byte[] data) { send(Cmd.PRINT_DATA, data); }
    void sendTerminalTime(String time) { send(Cmd.TERMINAL_TIME, time); }
    void sendServerConnectivity(boolean isConnected) { send(Cmd.SERVER_REPLY, isConnected ? "1" : "0"); }
    void resetAmount() { send(Cmd.RESET_AMOUNT, null); }
    void startEmv(Hashtable<String, Object> params) { send(Cmd.START_EMV, params); }
    void startGetPhoneNumber() { send(Cmd.PHONE, null); }
    void startAccountEntry(Hashtable<String, String> data) { send(Cmd.ACCOUNT_ENTRY, data); }
    void startPinEntry(Hashtable<String, ?> settings) { send(Cmd.PIN_ENTRY, settings); }
    /**
     * FE cancels and FF bypasses. PIN_CANCEL has kind PIN, so when its answer matches the step
     * while PIN_ENTRY is pending, onFrame() ends the entry as well.
     */
    void cancelPinEntry() { send(Cmd.PIN_CANCEL, "FE"); }
    void bypassPinEntry() { send(Cmd.PIN_CANCEL, "FF"); }
    void sendPinEntryResult(String pin) { send(Cmd.PIN_RESULT, pin); }
    void startPrint(Hashtable<String, Object> params) { send(Cmd.PRINT, params); }
    void startReceiptInfo(Hashtable<String, String> data) { send(Cmd.RECEIPT_INFO, data); }
    void startSignatureCapture() { send(Cmd.SIGNATURE_CAPTURE, null); }
    void startCardPresent() { send(Cmd.CARD_PRESENT, null); }
    void startAidSelect(Hashtable<String, String> tags) { send(Cmd.AID_SELECT, tags); }
    void startGprsSetup(Hashtable<String, String> tags) { send(Cmd.GPRS_SETUP, tags); }
    void updateTerminalSetting(String tlv) { send(Cmd.UPDATE_SETTING, tlv); }
    void startSignature(Hashtable<String, String> tags) { send(Cmd.SIGNATURE, tags); }
    void startWifiSetup(Hashtable<String, String> tags) { send(Cmd.WIFI_SETUP, tags); }
    void startVerify(Hashtable<String, String> tags) { send(Cmd.VERIFY, tags); }
    void sendSecure(String data) { send(Cmd.SECURE, data); }
    void startQueryAccount() { send(Cmd.QUERY_ACCOUNT, null); }
    void displayPrompt(Hashtable<String, Object> data) { send(Cmd.PROMPT, data); }
    void cancelDisplayPrompt() { send(Cmd.PROMPT_CANCEL, null); }
    void controlLED(Hashtable<String, Object> data) { send(Cmd.LED, data); }
    void encryptPin(Hashtable<String, Object> data) { send(Cmd.ENCRYPT_PIN, data); }
    void enterStandbyMode() { send(Cmd.STANDBY, null); }
    void powerDown() { send(Cmd.POWER_DOWN, null); }
    void findCAPKLocation(Hashtable<String, String> data) { send(Cmd.CAPK_LOCATION, data); }
    void getCAPKDetail(String location) { send(Cmd.CAPK_DETAIL, location); }
    void getCAPKList() { send(Cmd.CAPK_LIST, null); }
    void updateCapk(String tlv) { send(Cmd.CAPK_UPDATE, tlv); }
    void getEmvReport(String index) { send(Cmd.REPORT, index); }
    void getEmvReportList() { send(Cmd.REPORT_LIST, null); }
    void initSession(String vendorToken) { send(Cmd.INIT_SESSION, vendorToken); }
    void resetSession() { send(Cmd.RESET_SESSION, null); }
    /**
     * This is read without synchronization, and changes only when a SESSION or SESSION_END answer
     * arrives on the reader thread.
     */
    boolean isSessionInitialized() { return sessionInitialized; }
    void isDeviceHere() { send(Cmd.DEVICE_HERE, null); }
    void injectSessionKey(Hashtable<String, String> data) { send(Cmd.SESSION_KEY, data); }
    void startNfcDetection(Hashtable<String, Object> data) { send(Cmd.NFC_DETECT, data); }
    void stopNfcDetection(Hashtable<String, Object> data) { send(Cmd.NFC_STOP, data); }
    void nfcDataExchange(Hashtable<String, Object> data) { send(Cmd.NFC_EXCHANGE, data); }
    void powerOnIcc(Hashtable<String, Object> data) { send(Cmd.ICC_ON, data); }
    void powerOffIcc() { send(Cmd.ICC_OFF, null); }
    void sendApdu(Hashtable<String, Object> data) { send(Cmd.APDU, data); }
    void readAID(String index) { send(Cmd.AID_READ, index); }
    void updateAID(Hashtable<String, String> data) { send(Cmd.AID_UPDATE, data); }
    void readGprsSettings() { send(Cmd.GPRS_READ, null); }
    /**
     * Updating and setting up GPRS use the same command, GPRS_SETUP; the same is true for WiFi
     * with WIFI_SETUP.
     */
    void updateGprsSettings(Hashtable<String, String> data) { send(Cmd.GPRS_SETUP, data); }
    void readWiFiSettings() { send(Cmd.WIFI_READ, null); }
    void updateWiFiSettings(Hashtable<String, String> data) { send(Cmd.WIFI_SETUP, data); }
    void resetBluetoothMode() { send(Cmd.BLUETOOTH_MODE, null); }
    void sendCancel() { send(Cmd.CANCEL, null); }
    void sendSPoCCommand(String data) { send(Cmd.SPOC, data); }
    void startAutoConfig() { send(Cmd.AUTO_CONFIG, null); }
    void stopAutoConfig() { send(Cmd.AUTO_CONFIG_STOP, null); }
    void powerOff() { send(Cmd.POWER_OFF, null); }
    void clearPendingText() { send(Cmd.CLEAR_TEXT, null); }
    void readVersion() { send(Cmd.VERSION, null); }
    void startBluetooth(String name) { send(Cmd.BLUETOOTH, name); }
    void readTags(Hashtable<String, ?> tags) { send(Cmd.READ_TAGS, tags); }

    /**
     * Sends the amount; a missing currencyCode takes the one setCurrency() stored. False when the
     * command could not be sent.
     */
    boolean setAmount(Hashtable<String, Object> params) {
        // The table is copied, so the caller's table is not changed when a currency is added; a
        // null params throws from this copy.
        Hashtable<String, Object> amount = new Hashtable<String, Object>(params);
        // An explicit currencyCode wins. Without one, a stored "840" would be added as
        // currencyCode=840, and an empty stored currency adds nothing.
        if (!amount.containsKey("currencyCode") && currency.length() > 0) {
            amount.put("currencyCode", currency);
        }
        return send(Cmd.SET_AMOUNT, amount);
    }

    void setTransactionData(TransactionData data) {
        // The seven fields are joined by commas in the order hashValue, keyInfo, mode, typeCode,
        // extra, serialNumber, code, and a null field is written as the text "null". A null data
        // sends an empty payload.
        send(Cmd.TRANSACTION_DATA, data == null ? null : data.hashValue + "," + data.keyInfo + "," + data.mode + ","
                + data.typeCode + "," + data.extra + "," + data.serialNumber + "," + data.code);
    }

    /**
     * Frames and writes one command on the sender thread. Refused with an error when no link is
     * open, or when another command is pending and this one is not a reply.
     */
    private boolean send(final Cmd cmd, Object payload) {
        // A command is refused both when no transport is open and when another router holds the
        // link.
        if (transportType == TransportType.NONE || linked != this) {
            bridge.notifyErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        }
        // A reply command whose kind is not REPLY becomes the step, so its own answer is expected.
        // Only one step is kept, and a second one overwrites the first.
        if (cmd.reply) {
            if (cmd.kind != Kind.REPLY) {
                step = cmd;
            }
        } else {
            // busy is shared by all routers, so a command pending on any router blocks this one;
            // then nothing is queued.
            if (busy) {
                bridge.notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
                return false;
            }
            busy = true;
            pending = cmd;
            // When the payload has no mode, or one that is not a CheckCardModeInput,
            // SWIPE_OR_INSERT_OR_TAP is assumed.
            if (cmd == Cmd.CHECK_CARD && payload instanceof Map) {
                Object mode = ((Map<?, ?>) payload).get("checkCardMode");
                checkCardMode = mode instanceof CheckCardModeInput ? (CheckCardModeInput) mode : CheckCardModeInput.SWIPE_OR_INSERT_OR_TAP;
            }
        }
        // Every outgoing frame carries status 0. The payload is encoded now, on the caller's
        // thread, so later changes to the caller's table do not affect it.
        final byte[] frame = frame(cmd.code, (byte) 0, encode(payload));
        // true only means the frame was queued. A failed write is reported later as COMM_ERROR.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                write(frame);
            }
        });
        return true;
    }

    private void write(byte[] frame) {
        // The link is checked again on the sender thread, because disconnect() or another
        // connect() may have run since send().
        if (linked != this) {
            // the app closed the link before the frame went out: nothing waits for it
            return;
        }
        try {
            if (transportType == TransportType.AUDIO) {
                bridge.sendRawBytes(frame);
                // a router closed meanwhile (stopAudio) leaves the jack's answers to the next link
                synchronized (this) {
                    // The codec's stream is opened once, on the first frame after connect() or
                    // after close() nulled input, and only while the codec exists and this router
                    // holds the link.
                    if (input == null && linked == this && DeviceBridge.audioCodec != null) {
                        input = DeviceBridge.audioCodec.getInputStream();
                        startReader(input);
                    }
                }
                return;
            }
            // A local copy is taken because close() may null output on another thread between the
            // check and the write.
            OutputStream out = output;
            if (out == null) {
                throw new IOException("link closed");
            }
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            // A failed write frees the command slot, so the app can send again after the error.
            busy = false;
            pending = null;
            bridge.notifyErrorCode(ErrorCode.COMM_ERROR, e.getMessage());
        }
    }

    /**
     * For example, FIRMWARE (0xBB) with no data gives the packet BB 00 00 00 BB, because its
     * checksum is just 0xBB. On the wire this becomes AA CC BB 00 00 00 CC BB BB.
     */
    static byte[] frame(byte code, byte status, byte[] data) {
        // The extra 5 bytes are the code, the status, two length bytes and the checksum. Only the
        // low 16 bits of the data length are written.
        byte[] packet = new byte[data.length + 5];
        packet[0] = code;
        packet[1] = status;
        packet[2] = (byte) (data.length >> 8);
        packet[3] = (byte) data.length;
        System.arraycopy(data, 0, packet, 4, data.length);
        // The last byte starts at 0 in the new array, so after this loop it holds the XOR of all
        // the bytes before it.
        for (int i = 0; i < packet.length - 1; i++) {
            packet[packet.length - 1] ^= packet[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        for (byte b : packet) {
            // Any of the three marker bytes inside the packet, the checksum included, is preceded
            // by CC, so that BB marks only the end.
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                out.write(0xCC);
            }
            out.write(b);
        }
        out.write(0xBB);
        return out.toByteArray();
    }

    /**
     * Text form of a payload: tables as sorted key=value lines (enums by name, arrays joined by
     * commas), byte arrays as they are.
     */
    private static byte[] encode(Object payload) {
        // No payload gives an empty data field, with length 00 00.
        if (payload == null) {
            return new byte[0];
        }
        // Byte arrays, such as sendPrintData()'s, go out unchanged and are not UTF-8 encoded.
        if (payload instanceof byte[]) {
            return (byte[]) payload;
        }
        if (payload instanceof Map) {
            // Sorting makes the text independent of the Hashtable's iteration order; for example
            // {b=2, a=1} gives "a=1\nb=2\n". The keys must be mutually comparable, as Strings are.
            Object[] keys = ((Map<?, ?>) payload).keySet().toArray();
            Arrays.sort(keys);
            StringBuilder text = new StringBuilder();
            for (Object key : keys) {
                Object value = ((Map<?, ?>) payload).get(key);
                // Arrays.toString gives "[x, y]", and removing spaces and brackets leaves "x,y".
                // Spaces inside an item go too, so {"A1", "B 2"} becomes "A1,B2". Other values are
                // appended through their toString(), which for an enum is by default its name.
                if (value instanceof Object[]) {
                    value = Arrays.toString((Object[]) value).replace(" ", "").replace("[", "").replace("]", "");
                }
                text.append(key).append('=').append(value).append('\n');
            }
            payload = text;
        }
        // Strings and the StringBuilder built above both go through toString() and are encoded as
        // UTF-8.
        return payload.toString().getBytes(StandardCharsets.UTF_8);
    }

    /*============================================================================================
                                                Answers
     ============================================================================================*/

    private void startReader(final InputStream in) {
        // Each connect(), or the first audio write, starts one reader on the given stream. It is a
        // daemon so it does not keep the process alive.
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "CommandRouter");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Reads frames until the stream ends. An end while this link is still open is a detach of
     * its transport. The jack's codec ends its stream only when it is released (stopAudio, or an
     * unplug the headset receiver reports), and that teardown ends the link itself.
     */
    private void read(InputStream in) {
        try {
            while (true) {
                // Bytes are skipped until the start marker is found. readByte() throws at the end
                // of the stream, which is how this otherwise endless loop ends.
                while (readByte(in) != 0xAA) {
                    // bytes outside a frame are skipped
                }
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                int b;
                // The byte after a CC is kept as data even when it is BB, so an escaped marker
                // does not end the packet.
                while ((b = readByte(in)) != 0xBB) {
                    packet.write(b == 0xCC ? readByte(in) : b);
                }
                byte[] bytes = packet.toByteArray();
                byte check = 0;
                for (byte x : bytes) {
                    check ^= x;
                }
                // The XOR over the packet and its checksum is 0 when they agree.
                if (bytes.length < 5 || check != 0 || ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)) != bytes.length - 5) {
                    // A corrupt frame ends the pending command with CRC_ERROR, so the app is not
                    // left waiting. For example, 3 data bytes need a packet of 8 bytes with the
                    // length field 00 03.
                    busy = false;
                    pending = null;
                    bridge.notifyErrorCode(ErrorCode.CRC_ERROR, "");
                    continue;
                }
                byte code = bytes[0];
                byte status = bytes[1];
                // The data runs from offset 4 and leaves out the trailing checksum.
                String text = new String(bytes, 4, bytes.length - 5, StandardCharsets.UTF_8);
                // A parse failure in a handler, such as valueOf() of an unknown name or of null,
                // is caught so the reader thread keeps going. The code is reported in decimal, for
                // example 0xE4 becomes "unexpected frame 228".
                try {
                    onFrame(code, status, text);
                } catch (RuntimeException e) {
                    bridge.notifyErrorCode(ErrorCode.UNKNOWN, "unexpected frame " + (code & 0xFF));
                }
            }
        } catch (IOException e) {
            // A detach is reported only when this router still holds the link, close() has not
            // cleared reader, and the transport is not audio. For example, pulling a USB cable
            // ends the stream, and then disconnect(USB) runs and onUsbDetached() is called.
            if (linked == this && reader != null && transportType != TransportType.AUDIO) {
                // The type is kept before disconnect() resets transportType to NONE.
                TransportType type = transportType;
                disconnect(type);
                detached(type);
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        // The end of the stream (-1) becomes an IOException, so every way out of read() goes
        // through its catch.
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of stream");
        }
        return b;
    }

    private void detached(TransportType type) {
        // AUDIO and NONE have no detach callback.
        if (type == TransportType.BLUETOOTH_2) {
            bridge.onBluetoothDisconnected();
        } else if (type == TransportType.BLUETOOTH_4) {
            bridge.onBluetoothLeDisconnected();
        } else if (type == TransportType.USB) {
            bridge.onUsbDetached();
        } else if (type == TransportType.SERIAL) {
            bridge.onSerialDetached();
        }
    }

    /**
     * A frame with the pending command's code answers it; any other frame is a request or event
     * of the reader.
     */
    void onFrame(byte code, byte status, String text) {
        // Both volatile fields are read once, so the matching below works on one consistent view
        // while the app's threads may change them.
        Cmd main = pending;
        Cmd reply = step;
        // The step is matched first. For example, with PIN_ENTRY pending and PIN_CANCEL as the
        // step, the 0x0A answer matches the step, and since both have kind PIN, the entry ends
        // too.
        if (reply != null && reply.code == code) {
            step = null;
            // A cancel, or a reply of the pending command's own kind, ends that command too.
            if (reply.kind == Kind.CANCEL || (main != null && main.kind == reply.kind)) {
                busy = false;
                pending = null;
            }
            answer(reply, status, text);
        } else if (main != null && main.code == code) {
            // Every answer but the waiting notice of a card check ends the command.
            if (!(main.kind == Kind.CHECK_CARD && status == 0 && text.isEmpty())) {
                busy = false;
                pending = null;
            }
            answer(main, status, text);
        } else {
            // Frames with no match come here. This includes frames carrying a REPLY command's
            // code, since such commands are never pending or the step.
            event(code, text);
        }
    }

    private void answer(Cmd cmd, byte status, String text) {
        // Only status 00 counts as success; any other status that is not handled below just makes
        // ok false.
        boolean ok = status == 0;
        Hashtable<String, String> table = table(text);
        // F1 on a CANCEL, ENABLE or DISABLE kind is not reported as an error. It falls through
        // with ok false, so for example a refused cancel reaches notifyFlag(false).
        if (status == (byte) 0xF1 && cmd.kind != Kind.CANCEL && cmd.kind != Kind.ENABLE && cmd.kind != Kind.DISABLE) {
            bridge.notifyErrorCode(ErrorCode.CMD_NOT_AVAILABLE, "");
            return;
        }
        // A timeout is reported the same way for every kind, and no result callback follows it.
        if (status == (byte) 0xF3) {
            bridge.notifyErrorCode(ErrorCode.TIMEOUT, "");
            return;
        }
        switch (cmd.kind) {
            case DEVICE_INFO: bridge.notifyTable(table); break;
            // An empty answer is the waiting notice that onFrame() kept pending. Otherwise
            // checkCardResult must hold the exact name of a ReceiptType.
            case CHECK_CARD:
                if (text.isEmpty()) {
                    bridge.notifyCheckCardMode(checkCardMode);
                } else {
                    bridge.notifyReceiptData(ReceiptType.valueOf(table.get("checkCardResult")), table);
                }
                break;
            case CANCEL: bridge.notifyFlag(ok); break;
            // Only a successful SET_AMOUNT reports true; an answer to CANCEL_SET_AMOUNT reports
            // false even with status 00.
            case CONFIRM: bridge.notifyConfirmed(ok && cmd == Cmd.SET_AMOUNT); break;
            // A missing pinEntryResult gives valueOf(null), which throws a NullPointerException
            // that read() reports as UNKNOWN.
            case PIN: bridge.notifyPinEntry(PinEntryResult.valueOf(table.get("pinEntryResult")), table); break;
            case PHONE: bridge.notifyPhoneEntry(PhoneEntryResult.valueOf(table.get("phoneEntryResult")), table.get("phoneNumber")); break;
            case EMV:
                // The batch data and the reversal data go out before the transaction result, in
                // that order.
                if (table.containsKey("batchData")) {
                    bridge.notifyMessage(table.get("batchData"));
                }
                if (table.containsKey("reversalData")) {
                    bridge.notifyReversalData(table.get("reversalData"));
                }
                bridge.notifyTransactionResult(TransactionResult.valueOf(table.get("transactionResult")));
                break;
            case READ_SETTING: bridge.notifyTerminalResult(TagStatus.valueOf(table.get("status")), table.get("value")); break;
            case UPDATE_SETTING: bridge.notifyTerminalStatus(TagStatus.valueOf(table.get("status"))); break;
            case CARD_DATA: bridge.notifyDataTable(table); break;
            case CARD_NUMBER: bridge.notifyReceiptMessage(ReceiptType.valueOf(table.get("checkCardResult")), table.get("cardNumber")); break;
            // The whole text, trimmed, must be a PrintResult name, because this answer is not a
            // key=value table.
            case PRINT: bridge.notifyPrintResult(PrintResult.valueOf(text.trim())); break;
            case ENABLE: bridge.notifyEnabled(ok); break;
            case DISABLE: bridge.notifyCloseResult(ok); break;
            case SET: bridge.notifyAcknowledged(ok); break;
            case REQUEST: bridge.notifyRequested(ok); break;
            case RESET: bridge.notifyResult(ok); break;
            case KSN: bridge.notifyNotice(text); break;
            case ENCRYPT_PIN: bridge.notifyFlagSnapshot(ok, table); break;
            case ENCRYPT_DATA: bridge.notifyFlagResult(ok, table); break;
            case APDU: bridge.notifyFlagTable(ok, table); break;
            case ICC_ON: bridge.notifyFlagStatus(ok, table); break;
            case ICC_OFF: bridge.notifyPowered(ok); break;
            case NFC_DETECT:
                // a detection asked in a VAS mode carries the result of the VAS read too
                if (table.containsKey("vasResult")) {
                    bridge.notifyTerminalData(TerminalDataType.valueOf(table.get("vasResult")), table);
                }
                bridge.notifyUnitTable(CardStatusInput.valueOf(table.get("nfcCardStatus")), table);
                break;
            case NFC_EXCHANGE: bridge.notifyFlagRecord(ok, table); break;
            case AID_READ: bridge.notifyChoices(lines(text)); break;
            case AID_UPDATE: bridge.notifyOptions(lines(text)); break;
            case REPORT: bridge.notifyResultTable(table); break;
            case VERIFY: bridge.notifyFlagReply(ok, text); break;
            case DISPLAY: bridge.notifyFlagText(ok, text); break;
            case SETTING: bridge.notifyFlagMessage(!ok, text); break;
            case INJECT: bridge.notifyFlagEcho(ok, text); break;
            case TAGS: bridge.notifyConfigTable(table); break;
            case SESSION:
                // Any of DEVICE_SESSION, SECURE_SESSION and INIT_SESSION sets the flag from its
                // status, and notifyReady() is called on success or failure.
                sessionInitialized = ok;
                bridge.notifyReady();
                break;
            case SESSION_END:
                sessionInitialized = false;
                bridge.notifyClosed();
                break;
            case AUTO_CONFIG:
                if (ok) {
                    bridge.notifyDone();
                } else {
                    bridge.notifyAborted();
                }
                break;
            case STANDBY: bridge.notifyPaused(); break;
            case POWER_DOWN: bridge.notifyEnd(); break;
            case CAPK_LIST:
                // Each line is one comma-separated key record, which record() parses.
                List<TransactionData> keys = new ArrayList<TransactionData>();
                for (String line : lines(text)) {
                    keys.add(record(line));
                }
                bridge.notifyListUpdate(keys);
                break;
            case CAPK_DETAIL: bridge.notifyTransactionData(record(text.trim())); break;
            case TRACK: bridge.notifyCommand(table); break;
            case DUKPT: bridge.notifyTableH(table); break;
            // Only REPLY has no case of its own, and answer() never receives it.
            default: bridge.notifyRequested(ok); break;
        }
    }

    /**
     * Requests and events of the reader. A request carries the code of the command that answers
     * it; the amount keyed in ("amount=...") and the account chosen (its number) carry the code of
     * the command that enabled their input.
     */
    private void event(byte code, String text) {
        // These codes arrive without a matching step or pending command, so they are requests of
        // the reader, such as the list of applications to choose from.
        if (code == Cmd.SELECT_APP.code) {
            bridge.notifyListFlag(new ArrayList<String>(Arrays.asList(lines(text))), false);
        } else if (code == Cmd.SET_AMOUNT.code) {
            bridge.notifyWaiting();
        } else if (code == Cmd.ONLINE_RESULT.code) {
            bridge.notifyPrompt(text);
        } else if (code == Cmd.FINAL_CONFIRM.code) {
            bridge.notifyReturned();
        } else if (code == Cmd.TERMINAL_TIME.code) {
            bridge.notifyInfoText(text);
        } else if (code == Cmd.PIN_ENTRY.code) {
            bridge.notifyPinEntrySource(PinEntrySource.valueOf(text.trim()));
        } else if (code == Cmd.SERVER_REPLY.code) {
            bridge.notifyAlert(text);
        } else if (code == Cmd.INPUT_AMOUNT.code) {
            // "amount=12.50" gives 12.5. A missing key makes parseDouble throw, and read() reports
            // UNKNOWN.
            bridge.notifyAmount(Double.parseDouble(table(text).get("amount")));
        } else if (code == Cmd.ACCOUNT_ON.code) {
            // The text is the account number alone, for example "2\n" gives 2.
            bridge.notifyCode(Integer.parseInt(text.trim()));
        } else if (code == EVENT_DISPLAY_TEXT) {
            bridge.notifyDisplayText(DisplayText.valueOf(text.trim()));
        } else if (code == EVENT_CLEAR_DISPLAY) {
            bridge.notifyCleared();
        } else if (code == EVENT_BATTERY_LOW) {
            bridge.notifyBatteryLevel(BatteryLevel.valueOf(text.trim()));
        } else if (code == EVENT_BATCH_DATA) {
            bridge.notifyMessage(text);
        } else if (code == EVENT_PRINT_DATA) {
            Hashtable<String, String> table = table(text);
            // Only the exact text "1" marks a reprint.
            bridge.notifyDeviceFlag(Integer.parseInt(table.get("index")), "1".equals(table.get("isReprint")));
        } else if (code == EVENT_POWER_DOWN) {
            bridge.notifyEnd();
        } else if (code == EVENT_POWER_BUTTON) {
            bridge.notifyReleased();
        } else if (code == EVENT_RESET) {
            bridge.notifyReset();
        } else {
            // Any code with no known meaning lands here, including an answer that arrives after
            // its command was cleared.
            bridge.notifyErrorCode(ErrorCode.UNKNOWN, "unexpected frame " + (code & 0xFF));
        }
    }

    private static String[] lines(String text) {
        // "".split would give one empty line, so empty text is mapped to no lines. Trailing empty
        // lines are dropped by split.
        return text.isEmpty() ? new String[0] : text.split("\n");
    }

    private static Hashtable<String, String> table(String text) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (String line : lines(text)) {
            int eq = line.indexOf('=');
            // Lines without '=' or starting with it are skipped. The value keeps any later '=', so
            // "a=b=c" maps a to "b=c", and a repeated key keeps its last value.
            if (eq > 0) {
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return table;
    }

    /**
     * A CAPK's fields in their order: location, rid, index, exponent, size, modulus, checksum
     * (typeCode, serialNumber, mode, keyInfo, code, extra, hashValue, as CardConfig names them).
     */
    private static TransactionData record(String line) {
        // The -1 limit keeps empty fields, and copyOf pads to 7 with null or drops any extra
        // fields. For example, "1,A0,05" leaves keyInfo, code, extra and hashValue null.
        String[] f = Arrays.copyOf(line.split(",", -1), 7);
        TransactionData data = new TransactionData();
        data.typeCode = f[0];
        data.serialNumber = f[1];
        data.mode = f[2];
        data.keyInfo = f[3];
        data.code = f[4];
        data.extra = f[5];
        data.hashValue = f[6];
        return data;
    }
}
