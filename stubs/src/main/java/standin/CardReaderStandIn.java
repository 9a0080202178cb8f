package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the card reader: the payment device (magnetic stripe, chip and contactless
 * reader, PIN pad, display, printer) at the far end of the Bluetooth, serial, USB or audio link.
 * It speaks the framing the project's own code builds and parses and answers each command from
 * what it was sent; the card it holds is the one its caller presents.
 *
 * Frames it takes:
 * <ul>
 * <li>AA packet BB, with AA, BB and CC inside escaped by a CC (BluetoothManager, CommandRouter);
 * packet = command, status, length (2 bytes, high first), data, XOR of the bytes before it.
 * Data of the bridge's commands is UTF-8 text (key=value lines, list items one a line). Answers
 * come back in the same framing; several may follow each other in one answer.</li>
 * <li>55 length data checksum: the link's init frame, answered 55 01 kind checksum.</li>
 * <li>a bare packet (no AA/BB), as the audio jack's own controller sends it: answered with bare
 * packets and 4-byte status frames (F1, command, status, XOR), each complete, one after the
 * other.</li>
 * </ul>
 * Card keys for {@link #presentCard}: "entry" (or "type") = swipe | insert | tap | notIcc | badSwipe;
 * "pan", "expiry" (YYMM), "name", "serviceCode", "pin" (the cardholder's digits), "pinSource"
 * (PHONE default, KEYPAD: the reader's keypad takes the card's pin), "cvm" (pin | signature | none;
 * pin when a pin is set), "apps" (AID:label,AID:label; two or more ask the app to select),
 * "offlineDecline" (true: the card declines without going online), "cardDecline" (true: the card
 * declines after an approved online answer, which leaves reversal data), "phone" (digits the
 * keypad takes for phone entry), "amount" and "account" (what the cardholder keys in when amount
 * input or account selection is enabled), "uid", "ndef" (hex) and "vas" (merchant data) for
 * contactless.
 */
public final class CardReaderStandIn {
    private static final String SERIAL = "4454000123";
    private final InputStream fromSdk;
    private final OutputStream toSdk;
    private final List<String> log = new CopyOnWriteArrayList<String>();
    private volatile Hashtable<String, String> card = new Hashtable<String, String>();
    private volatile boolean running;
    /** The audio-jack modem (AudioJackReader) that speaks this reader's answers, when it is joined to one. */
    private volatile Consumer<byte[]> jack;
    private Thread thread;

    /** Reader memory: terminal settings (tag -> value), AIDs, CAPKs (location -> record), GPRS, WiFi. */
    private final Map<String, String> settings = new TreeMap<String, String>();
    private final Map<String, Hashtable<String, String>> aids = new TreeMap<String, Hashtable<String, String>>();
    private final Map<String, String[]> capks = new TreeMap<String, String[]>();
    private final Map<String, String> gprs = new TreeMap<String, String>(), wifi = new TreeMap<String, String>();
    private final List<String> reports = new ArrayList<String>();
    private byte[] key = hex("0123456789ABCDEFFEDCBA9876543210");
    private int ksnCounter = 0, atc = 0;

    /** The transaction in progress. */
    private final Map<String, String> emv = new LinkedHashMap<String, String>();
    private String step = "";
    private int printLeft, printTotal;
    private boolean checkPending;

    public CardReaderStandIn(InputStream fromSdk, OutputStream toSdk) {
        this.fromSdk = fromSdk;
        this.toSdk = toSdk;
        settings.put("9F1A", "0840");
        settings.put("5F2A", "0840");
        settings.put("9F33", "E0F8C8");
        settings.put("9F35", "22");
        settings.put("9F40", "6000F0A001");
        Hashtable<String, String> visa = new Hashtable<String, String>();
        visa.put("aid", "A0000000031010");
        visa.put("appVersion", "008C");
        aids.put("0", visa);
        capks.put("00", new String[] {"00", "A000000003", "92", "03", "B0", modulusOf("A00000000392"), ""});
        capks.get("00")[6] = checksum(capks.get("00"));
    }

    /** The card held to the reader; checked at once if a card check is waiting and takes it. */
    public synchronized void presentCard(Hashtable<String, String> card) {
        this.card = card == null ? new Hashtable<String, String>() : new Hashtable<String, String>(card);
        if (checkPending && (running || jack != null) && taken()) {
            checkPending = false;
            send(checkCardResult());
        }
    }

    public void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "CardReaderStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Answers that come later than their command (a card presented after its check started) are spoken by the jack's modem. */
    void joinJack(Consumer<byte[]> modem) {
        jack = modem;
    }

    public List<String> log() {
        return log;
    }

    /** A piped stream fails while its writer thread is gone; the next writer revives it. */
    private int read() throws IOException {
        while (true) {
            try {
                return fromSdk.read();
            } catch (IOException e) {
                if (!running || !("Write end dead".equals(e.getMessage()) || "Pipe broken".equals(e.getMessage()))) {
                    throw e;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    private void readLoop() {
        try {
            while (running) {
                int b = read();
                if (b < 0) {
                    return;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(b);
                if (b == 0xAA) {
                    int c;
                    while ((c = read()) >= 0) {
                        frame.write(c);
                        if (c == 0xCC) {
                            frame.write(read());
                        } else if (c == 0xBB) {
                            break;
                        }
                    }
                } else if (b == 0x55) {
                    int length = read();
                    frame.write(length);
                    for (int i = 0; i <= length; i++) {
                        frame.write(read());
                    }
                } else {
                    continue;
                }
                send(answer(frame.toByteArray()));
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    private synchronized void send(byte[] bytes) {
        if (bytes.length == 0) {
            return;
        }
        if (jack != null) {
            jack.accept(bytes);
            return;
        }
        try {
            toSdk.write(bytes);
            toSdk.flush();
        } catch (IOException e) {
            running = false;
        }
    }

    /** One command frame in, the reader's answer frames out (empty when it has nothing to say). */
    public synchronized byte[] answer(byte[] frame) {
        if (frame.length >= 3 && frame[0] == 0x55) {
            log.add("init");
            byte kind = frame.length > 3 ? frame[3] : frame[2];
            return new byte[] {0x55, 0x01, kind, (byte) (0x55 ^ 0x01 ^ kind)};
        }
        boolean framed = frame.length > 0 && frame[0] == (byte) 0xAA;
        byte[] packet = framed ? unescape(frame) : frame;
        if (packet.length < 5) {
            return new byte[0];
        }
        int code = packet[0] & 0xFF;
        int length = (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
        byte[] data = new byte[Math.min(length, packet.length - 5)];
        System.arraycopy(packet, 4, data, 0, data.length);
        if (!framed) {
            log.add(String.format("%02X %s", code, toHex(data)));
            return jack(code, data);
        }
        String text = new String(data, StandardCharsets.UTF_8);
        log.add(String.format("%02X %s", code, code == 0xCB ? text.replaceAll("[^\\x20-\\x7E]", ".") : text.replace('\n', ';')));
        Out out = new Out();
        try {
            command(code, text, table(text), data, out);
        } catch (RuntimeException e) {
            out.frame(code, 0xF1, e.toString());
        }
        return out.toByteArray();
    }

    /** Answer frames collected for one command. */
    private static final class Out extends ByteArrayOutputStream {
        void frame(int code, int status, String text) {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            byte[] packet = new byte[body.length + 5];
            packet[0] = (byte) code;
            packet[1] = (byte) status;
            packet[2] = (byte) (body.length >> 8);
            packet[3] = (byte) body.length;
            System.arraycopy(body, 0, packet, 4, body.length);
            for (int i = 0; i < packet.length - 1; i++) {
                packet[packet.length - 1] ^= packet[i];
            }
            write(0xAA);
            for (byte b : packet) {
                if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                    write(0xCC);
                }
                write(b);
            }
            write(0xBB);
        }

        void ok(int code, String text) {
            frame(code, 0, text);
        }

        void ok(int code, Map<String, String> table) {
            frame(code, 0, lines(table));
        }
    }

    /*======================================== commands ========================================*/

    private void command(int code, String text, Hashtable<String, String> t, byte[] raw, Out out) {
        switch (code) {
            case 0x08: case 0xB8: case 0xB9: case 0xBB: case 0xEC: case 0xD8: out.ok(code, deviceInfo()); break;
            case 0x09: out.ok(code, "pinKsn=" + ksn() + "\ntrackKsn=" + ksn() + "\nemvKsn=" + ksn()); break;
            case 0x7A: case 0xC0: case 0xD0:
                emv.clear();
                emv.put("mode", t.containsKey("checkCardMode") ? t.get("checkCardMode") : "SWIPE_OR_INSERT_OR_TAP");
                out.ok(code, "");
                if (!taken()) {
                    checkPending = true;
                } else {
                    byte[] result = checkCardResult();
                    out.write(result, 0, result.length);
                }
                break;
            case 0x7E: case 0xC3: checkPending = false; out.ok(code, ""); break;
            case 0x86: startEmv(t, out); break;
            case 0x80: emv.put("9A", text.length() >= 6 ? text.substring(0, 6) : ""); emv.put("9F21", text.length() >= 12 ? text.substring(6, 12) : ""); if ("time".equals(step)) { next(out); } break;
            case 0x06: selectApp(text.trim(), out); break;
            case 0x7C: setAmount(t, out); break;
            case 0x04: out.ok(code, ""); if (!step.isEmpty()) { out.ok(0x86, "transactionResult=CANCELED"); } step = ""; break; // a sale in progress ends
            case 0x0B: pinBlock(text.trim()); next(out); break;
            case 0x0A:
                boolean bypass = "FF".equals(text.trim());
                out.ok(code, "pinEntryResult=" + (bypass ? "BYPASS" : "CANCEL"));
                if (!bypass) {
                    endEmv(out, "CANCELED", false);
                } else {
                    next(out);
                }
                break;
            case 0x70: case 0xC4: case 0xB5:
                String pin = card.get("pin");
                if (pin == null) {
                    out.ok(code, "pinEntryResult=TIMEOUT");
                } else {
                    pinBlock(pin);
                    out.ok(code, "pinEntryResult=ENTERED\nepb=" + emv.get("epb") + "\nksn=" + emv.get("pinKsn"));
                }
                break;
            case 0xBD: out.ok(code, "pinEntryResult=CANCEL"); break;
            case 0x72: case 0xCC:
                out.ok(code, card.containsKey("phone") ? "phoneEntryResult=ENTERED\nphoneNumber=" + card.get("phone") : "phoneEntryResult=TIMEOUT");
                break;
            case 0x74: out.ok(code, "phoneEntryResult=CANCEL"); break;
            case 0x24: emv.put("confirmed", "1".equals(text.split("\n")[0].trim()) ? "1" : "0"); next(out); break;
            case 0x12: onlineResult(text.trim(), out); break;
            case 0x0C: next(out); break;
            case 0x5C: case 0xB6:
                out.ok(code, "");
                // enabled (a disable sends "0"), the keypad takes the amount or the account the cardholder gives
                String keyed = card.get(code == 0x5C ? "amount" : "account");
                if (keyed != null && !"0".equals(text.trim())) {
                    out.ok(code, code == 0x5C ? "amount=" + keyed : keyed);
                }
                break;
            case 0xB7: out.ok(code, ""); break;
            case 0x46: updateSettings(text.trim(), out); break;
            case 0x48: readSettings(text.trim(), out); break;
            case 0x2C:
                if ("number".equals(text.trim())) {
                    out.ok(code, "checkCardResult=" + (card.containsKey("pan") ? "INSERTED_CARD" : "NO_CARD") + "\ncardNumber=" + mask(nz(card.get("pan"))));
                } else {
                    out.ok(code, cardData());
                }
                break;
            case 0x6E:
                StringBuilder list = new StringBuilder();
                for (String[] capk : capks.values()) {
                    list.append(join(capk)).append('\n');
                }
                out.ok(code, list.toString());
                break;
            case 0x64: String[] capk = capks.get(text.trim()); if (capk == null) { out.frame(code, 0xF1, ""); } else { out.ok(code, join(capk)); } break;
            case 0x66: out.frame(code, findCapk(t.get("rid"), t.get("index")) == null ? 1 : 0, nz(findCapk(t.get("rid"), t.get("index")))); break;
            case 0x68: out.frame(code, updateCapk(text.trim()) ? 0 : 1, ""); break;
            case 0x6A: out.ok(code, "count=" + reports.size()); break;
            case 0x6C:
                int index = Integer.parseInt(text.trim());
                out.ok(code, "index=" + index + "\ntlv=" + (index < reports.size() ? reports.get(index) : ""));
                break;
            case 0xA2: injectKey(t, out); break;
            case 0x26: // a chip answers to reset only when a card is in the slot
                String atr = card.isEmpty() ? "" : atr();
                out.frame(code, atr.isEmpty() ? 1 : 0, "ksn=" + ksn() + "\natr=" + atr + "\natrLength=" + atr.length() / 2);
                break;
            case 0x28: out.ok(code, ""); break;
            case 0x78: out.frame(code, card.isEmpty() ? 1 : 0, "apdu=" + apdu(nz(t.get("apdu")))); break;
            case 0x42: case 0xBE: encryptData(t, out, code); break;
            case 0xE0: encryptPin(t, out); break;
            case 0xB1: case 0xB2: case 0xB3: out.frame(code, code == 0xB3 && text.trim().isEmpty() ? 0xF1 : 0, ""); break; // a session needs a vendor token
            case 0xB4: out.ok(code, ""); break;
            case 0xDD: // option 0 shows the text until its timeout, 1 adds buttons (the cardholder confirms), 2 shows it until cancelled
                if (!"2".equals(t.get("option"))) {
                    out.ok(code, "1".equals(t.get("option")) ? "CONFIRM_BUTTON_PRESSED" : "DISPLAY_END");
                }
                break;
            case 0xDE: out.ok(code, "CANCELLED_BY_COMMAND"); break;
            case 0xBA: case 0xCA: case 0xEB: out.ok(code, text); break;
            case 0xDF: case 0xE3: case 0xE7: case 0xEE: case 0x90: case 0x0D: case 0xE8: case 0xE9: out.ok(code, ""); break;
            case 0xE1: case 0xE2: case 0xEA: out.ok(code, ""); break;
            case 0xE4: nfcDetect(t, out); break;
            case 0xE5: out.ok(code, "nfcCardStatus=CARD_REMOVED"); break;
            case 0xE6: out.frame(code, card.isEmpty() ? 1 : 0, "ndefRecord=" + nz(card.get("ndef")) + "\nresponse=" + apdu(nz(t.get("ndefRecord")))); break;
            case 0xCD: startPrint(t, out); break;
            case 0xCB: printed(raw, out); break;
            case 0xD9: // the parameters of the AID at that index
                Hashtable<String, String> held = aids.get(text.trim());
                out.frame(code, held == null ? 1 : 0, held == null ? "" : lines(held));
                break;
            case 0xDA: case 0xC5: String i = nz(t.get("index")); aids.put(i.isEmpty() ? String.valueOf(aids.size()) : i, t); out.ok(code, nz(t.get("aid"))); break;
            case 0xDB: case 0xC6: out.ok(code, lines(gprs)); break;
            case 0xDC: case 0xC7: out.ok(code, lines(wifi)); break;
            case 0xD3: gprs.putAll(t); out.ok(code, ""); break;
            case 0xD5: wifi.putAll(t); out.ok(code, ""); break;
            case 0xED: Hashtable<String, String> tags = new Hashtable<String, String>(); for (String tag : t.keySet()) { tags.put(tag, tagValues(tag)); } out.ok(code, tags); break; // a key may list tags
            default: out.frame(code, 0xF1, "");
        }
    }

    private Map<String, String> deviceInfo() {
        Map<String, String> info = new TreeMap<String, String>();
        info.put("serialNumber", SERIAL);
        info.put("bID", SERIAL);
        info.put("firmwareVersion", "1.00.03.38");
        info.put("bootloaderVersion", "1.00");
        info.put("hardwareVersion", "1.0");
        info.put("batteryLevel", "4.10");
        info.put("batteryPercentage", "90");
        info.put("isCharging", "false");
        info.put("isUsbConnected", "false");
        info.put("isSupportedTrack1", "true");
        info.put("isSupportedTrack2", "true");
        info.put("isSupportedTrack3", "false");
        info.put("isSupportedNfc", "true");
        info.put("productID", "43484950");
        info.put("pinKsn", ksn());
        info.put("trackKsn", ksn());
        info.put("emvKsn", ksn());
        info.put("uid", toHex(sha(SERIAL)).substring(0, 24));
        info.put("terminalSettingVersion", nz(settings.get("DF8102")));
        return info;
    }

    /** Key serial number: reader id and the counter of keys used. */
    private String ksn() {
        return String.format("FFFF%s%06X", SERIAL, ksnCounter & 0xFFFFFF);
    }

    private String entry() {
        String entry = card.containsKey("entry") ? card.get("entry") : card.get("type");
        return entry == null ? "" : entry;
    }

    /** A card is held in a way the check's mode takes (a tap while only swipe or insert are asked waits on). */
    private boolean taken() {
        String mode = nz(emv.get("mode"));
        String entry = entry();
        return !card.isEmpty() && ("badSwipe".equals(entry) || "notIcc".equals(entry) || mode.contains(entry.toUpperCase()) || mode.contains("MANUAL"));
    }

    /** The answer a card check gives for the card held, under the mode the check was asked in. */
    private byte[] checkCardResult() {
        Out out = new Out();
        String entry = entry();
        String result;
        Map<String, String> table = new TreeMap<String, String>();
        if ("badSwipe".equals(entry)) {
            result = "BAD_SWIPE";
        } else if ("notIcc".equals(entry)) {
            result = "NOT_ICC";
        } else if ("swipe".equals(entry)) {
            result = "MCR";
            table.putAll(track());
        } else if ("tap".equals(entry)) {
            result = "TAP_CARD_DETECTED";
        } else {
            result = "INSERTED_CARD";
        }
        table.put("checkCardResult", result);
        out.ok(0x7A, table);
        return out.toByteArray();
    }

    /** Decoded and encrypted track data of the card. */
    private Map<String, String> track() {
        Map<String, String> t = new TreeMap<String, String>();
        String pan = nz(card.get("pan"));
        String track2 = pan + "=" + nz(card.get("expiry")) + (card.containsKey("serviceCode") ? card.get("serviceCode") : "201") + "0000000000";
        String track1 = "B" + pan + "^" + nz(card.get("name")) + "^" + nz(card.get("expiry")) + "201";
        ksnCounter++;
        t.put("formatID", "38");
        t.put("maskedPAN", mask(pan));
        t.put("PAN", mask(pan));
        t.put("expiryDate", nz(card.get("expiry")));
        t.put("cardholderName", nz(card.get("name")));
        t.put("serviceCode", track2.substring(pan.length() + 5, pan.length() + 8));
        t.put("track1Length", String.valueOf(track1.length()));
        t.put("track2Length", String.valueOf(track2.length()));
        t.put("track3Length", "0");
        t.put("encTrack1", toHex(crypt(Cipher.ENCRYPT_MODE, pad(track1.getBytes(StandardCharsets.US_ASCII)))));
        t.put("encTrack2", toHex(crypt(Cipher.ENCRYPT_MODE, pad(track2.getBytes(StandardCharsets.US_ASCII)))));
        t.put("encTracks", t.get("encTrack2"));
        t.put("ksn", ksn());
        t.put("trackEncoding", "0");
        t.put("partialTrack", "");
        return t;
    }

    /** The chip's data for a card read without a sale: its tags, the PAN masked (C4) and track 2 encrypted (C2). */
    private Map<String, String> cardData() {
        Map<String, String> t = new TreeMap<String, String>();
        String aid = (nz(card.get("apps")).isEmpty() ? "A0000000031010" : card.get("apps")).split("[:,]")[0];
        t.put("4F", aid);
        t.put("9F06", aid);
        t.put("5F24", nz(card.get("expiry")) + "31");
        t.put("5F20", toHex(nz(card.get("name")).getBytes(StandardCharsets.US_ASCII)));
        t.put("C4", toHex(mask(nz(card.get("pan"))).getBytes(StandardCharsets.US_ASCII)));
        t.put("C2", track().get("encTrack2"));
        t.put("C0", ksn());
        return t;
    }

    private static String mask(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        StringBuilder m = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            m.append('X');
        }
        return m.append(pan.substring(pan.length() - 4)).toString();
    }

    /*=========================================== EMV ==========================================*/

    private void startEmv(Hashtable<String, String> t, Out out) {
        emv.clear();
        emv.putAll(t);
        if (card.isEmpty() || "swipe".equals(entry())) {
            out.ok(0x86, "transactionResult=" + (card.isEmpty() ? "TIMEOUT" : "NOT_ICC"));
            return;
        }
        if ("notIcc".equals(entry())) {
            out.ok(0x86, "transactionResult=NOT_ICC");
            return;
        }
        step = "time";
        if (!t.containsKey("terminalTime")) {
            out.ok(0x80, ""); // the reader asks the app for the time first
            return;
        }
        next(out);
    }

    /** The reader's next request in the sale, after the step just answered. */
    private void next(Out out) {
        String[] apps = nz(card.get("apps")).isEmpty() ? new String[] {"A0000000031010:VISA CREDIT"} : card.get("apps").split(",");
        if ("time".equals(step)) {
            if (apps.length > 1) {
                step = "select";
                StringBuilder names = new StringBuilder();
                for (String app : apps) {
                    names.append(app.substring(app.indexOf(':') + 1)).append('\n');
                }
                out.ok(0x06, names.toString());
                return;
            }
            emv.put("4F", apps[0].split(":")[0]);
            step = "select";
        }
        if ("select".equals(step)) {
            if (emv.containsKey("amount")) {
                step = "amount";
            } else {
                step = "amount";
                out.ok(0x7C, "");
                return;
            }
        }
        if ("amount".equals(step)) {
            step = "pin";
            String cvm = card.containsKey("cvm") ? card.get("cvm") : card.containsKey("pin") ? "pin" : "signature";
            emv.put("9F34", "pin".equals(cvm) ? "420300" : "signature".equals(cvm) ? "1E0300" : "1F0302");
            if ("pin".equals(cvm) && !"tap".equals(entry())) {
                if ("KEYPAD".equals(card.get("pinSource"))) {
                    out.ok(0x70, "KEYPAD");
                    pinBlock(card.get("pin"));
                } else {
                    out.ok(0x70, "PHONE");
                    return;
                }
            }
        }
        if ("pin".equals(step)) {
            step = "confirm";
            if ("tap".equals(entry())) {
                // a contactless kernel asks for no final confirm
                emv.put("confirmed", "1");
            } else {
                out.ok(0x24, "");
                return;
            }
        }
        if ("confirm".equals(step)) {
            if (!"1".equals(emv.get("confirmed"))) {
                endEmv(out, "CANCELED", false);
                return;
            }
            if ("true".equals(card.get("offlineDecline"))) {
                endEmv(out, "DECLINED", false);
                return;
            }
            step = "online";
            out.ok(0x12, tlv());
        }
    }

    private void selectApp(String index, Out out) {
        String[] apps = nz(card.get("apps")).split(",");
        int i = "FF".equals(index) ? -1 : Integer.parseInt(index);
        if (i < 0 || i >= apps.length) {
            endEmv(out, i < 0 ? "CANCELED" : "SELECT_APP_FAIL", false);
            return;
        }
        emv.put("4F", apps[i].split(":")[0]);
        next(out);
    }

    private void setAmount(Hashtable<String, String> t, Out out) {
        emv.putAll(t);
        out.ok(0x7C, "");
        if ("amount".equals(step)) {
            next(out);
        }
    }

    /** The host's answer: 8A 3030 (00) approves; the card may still decline, which leaves reversal data. */
    private void onlineResult(String tlv, Out out) {
        Map<String, String> host = parseTlv(tlv);
        boolean approved = "3030".equals(host.get("8A"));
        emv.put("8A", nz(host.get("8A")));
        if (approved && "true".equals(card.get("cardDecline"))) {
            endEmv(out, "DECLINED", true);
        } else {
            endEmv(out, approved ? "APPROVED" : "DECLINED", false);
        }
    }

    private void endEmv(Out out, String result, boolean reversal) {
        step = "";
        emv.put("result", result);
        String tlv = tlv();
        reports.add(tlv);
        StringBuilder answer = new StringBuilder("transactionResult=" + result);
        if (!"CANCELED".equals(result)) {
            answer.append("\nbatchData=").append(tlv).append(secured(tlv, "C5"));
        }
        if (reversal) {
            answer.append("\nreversalData=").append(tlv).append(secured(tlv, "C6"));
        }
        out.ok(0x86, answer.toString());
    }

    /** The key serial number (C3) and the data encrypted under the reader's key, in the given tag (C5 batch, C6 reversal). */
    private String secured(String tlv, String tag) {
        String ksn = ksn();
        String enc = toHex(crypt(Cipher.ENCRYPT_MODE, pad(hex(tlv))));
        return "C3" + String.format("%02X", ksn.length() / 2) + ksn + tag + berLength(enc.length() / 2) + enc;
    }

    private static String berLength(int length) {
        return length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
    }

    /** The card's and the terminal's data of this sale, with a cryptogram over them. */
    private String tlv() {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        String pan = nz(card.get("pan"));
        tags.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
        tags.put("5F24", nz(card.get("expiry")) + "31");
        tags.put("5F20", toHex(nz(card.get("name")).getBytes(StandardCharsets.US_ASCII)));
        tags.put("4F", nz(emv.get("4F")));
        tags.put("9F06", nz(emv.get("4F")));
        String currency = nz(emv.get("currencyCode"));
        tags.put("5F2A", currency.isEmpty() ? settings.get("5F2A") : String.format("%4s", currency).replace(' ', '0'));
        tags.put("9F02", amount(emv.get("amount"), tags.get("5F2A")));
        tags.put("9F03", amount(emv.containsKey("cashbackAmount") ? emv.get("cashbackAmount") : "0", tags.get("5F2A")));
        tags.put("9C", "CASHBACK".equals(emv.get("transactionType")) ? "09" : "REFUND".equals(emv.get("transactionType")) ? "20" : "00");
        tags.put("9A", emv.containsKey("9A") ? emv.get("9A") : new SimpleDateFormat("yyMMdd").format(new Date()));
        tags.put("9F21", emv.containsKey("9F21") ? emv.get("9F21") : new SimpleDateFormat("HHmmss").format(new Date()));
        tags.put("9F1A", settings.get("9F1A"));
        tags.put("9F33", settings.get("9F33"));
        tags.put("9F34", nz(emv.get("9F34")));
        tags.put("9F39", "tap".equals(entry()) ? "07" : "05");
        tags.put("9F36", String.format("%04X", ++atc));
        // cryptogram kind: TC for an approved sale, AAC for one that ended otherwise, ARQC to go online
        tags.put("9F27", !emv.containsKey("result") ? "80" : "APPROVED".equals(emv.get("result")) ? "40" : "00");
        if (emv.containsKey("epb")) {
            tags.put("99", emv.get("epb"));
            tags.put("C1", emv.get("pinKsn"));
        }
        if (emv.containsKey("8A")) {
            tags.put("8A", emv.get("8A"));
        }
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            plain.append(e.getKey()).append(e.getValue());
        }
        tags.put("9F26", toHex(sha(plain + toHex(key))).substring(0, 16));
        tags.put("C0", ksn());
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : tags.entrySet()) {
            if (!e.getValue().isEmpty()) {
                out.append(e.getKey()).append(String.format("%02X", e.getValue().length() / 2)).append(e.getValue());
            }
        }
        return out.toString();
    }

    /** n12 of the amount in the minor unit of the currency (ISO 4217 number): two decimals for dollars, none for yen. */
    private static String amount(String amount, String currency) {
        if (amount == null || amount.isEmpty()) {
            return "000000000000";
        }
        int decimals = 2;
        for (Currency c : Currency.getAvailableCurrencies()) {
            if (c.getNumericCode() == Integer.parseInt(currency)) {
                decimals = Math.max(0, c.getDefaultFractionDigits());
            }
        }
        return String.format("%012d", new BigDecimal(amount).movePointRight(decimals).longValue());
    }

    /** ISO 9564 format 0 PIN block of the digits and the card's PAN, under the reader's PIN key. */
    private void pinBlock(String pin) {
        String pan = nz(card.get("pan")).isEmpty() ? "0000000000000" : card.get("pan");
        String block = String.format("%02d", pin.length()) + pin;
        block = ("0" + block.substring(1) + "FFFFFFFFFFFFFFFF").substring(0, 16);
        String panPart = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] clear = xor(hex(block), hex(panPart));
        ksnCounter++;
        emv.put("epb", toHex(crypt(Cipher.ENCRYPT_MODE, clear)));
        emv.put("pinKsn", ksn());
    }

    private void encryptPin(Hashtable<String, String> t, Out out) {
        String pin = nz(t.get("pin"));
        if (t.containsKey("pan")) {
            card.put("pan", t.get("pan"));
        }
        if (pin.length() < 4 || pin.length() > 12) {
            out.frame(0xE0, 1, "");
            return;
        }
        pinBlock(pin);
        out.ok(0xE0, "epb=" + emv.get("epb") + "\nksn=" + emv.get("pinKsn"));
    }

    private void encryptData(Hashtable<String, String> t, Out out, int code) {
        String data = nz(t.get("data"));
        ksnCounter++;
        byte[] plain = data.matches("([0-9A-Fa-f]{2})+") ? hex(data) : data.getBytes(StandardCharsets.UTF_8);
        String method = t.containsKey("encryptionMethod") ? t.get("encryptionMethod") : "TDES_ECB";
        if (!method.matches("(TDES|AES)_(ECB|CBC)")) {
            out.frame(code, 0xF1, ""); // the MAC methods are not the reader's encryption
            return;
        }
        int block = method.startsWith("AES") ? 16 : 8;
        byte[] padded = "PKCS7".equals(t.get("encryptionPaddingMethod")) ? pkcs7(plain, block) : pad(plain, block);
        out.ok(code, "encData=" + toHex(cipher(method, Cipher.ENCRYPT_MODE, key, padded)) + "\nksn=" + ksn() + "\nrandomNumber=" + nz(t.get("randomNumber")));
    }

    /**
     * A 16-byte key in the method's cipher (TDES_ECB, TDES_CBC, AES_ECB, AES_CBC): two-key TDES as
     * K1 K2 K1; CBC starts from a zero vector.
     */
    private static byte[] cipher(String method, int op, byte[] key16, byte[] data) {
        try {
            boolean aes = method.startsWith("AES");
            byte[] k = aes ? key16 : Arrays.copyOf(key16, 24);
            if (!aes) {
                System.arraycopy(key16, 0, k, 16, 8);
            }
            String mode = method.substring(method.indexOf('_') + 1);
            Cipher cipher = Cipher.getInstance((aes ? "AES/" : "DESede/") + mode + "/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, aes ? "AES" : "DESede");
            if ("CBC".equals(mode)) {
                cipher.init(op, spec, new IvParameterSpec(new byte[aes ? 16 : 8]));
            } else {
                cipher.init(op, spec);
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] pkcs7(byte[] data, int block) {
        byte[] p = Arrays.copyOf(data, (data.length / block + 1) * block);
        Arrays.fill(p, data.length, p.length, (byte) (p.length - data.length));
        return p;
    }

    /** A session key comes encrypted under the reader's key; its check value must match. */
    private void injectKey(Hashtable<String, String> t, Out out) {
        String enc = nz(t.get("encSK"));
        if (enc.length() != 32) {
            out.frame(0xA2, 1, "");
            return;
        }
        byte[] session = crypt(Cipher.DECRYPT_MODE, hex(enc));
        String kcv = toHex(des(Cipher.ENCRYPT_MODE, session, new byte[8])).substring(0, 6);
        boolean ok = kcv.equalsIgnoreCase(nz(t.get("kcv")));
        if (ok) {
            key = session;
        }
        if (ok) {
            ksnCounter = 0;
        }
        out.frame(0xA2, ok ? 0 : 1, ksn());
    }

    /*==================================== settings and keys ===================================*/

    private void updateSettings(String tlv, Out out) {
        Map<String, String> tags;
        try {
            tags = parseTlv(tlv);
        } catch (RuntimeException e) {
            out.ok(0x46, "status=INVALID_TLV_FORMAT");
            return;
        }
        for (String tag : tags.keySet()) {
            // the reader's own settings are writable; the data of a transaction is not
            if (!settings.containsKey(tag) && !tag.startsWith("DF") && !"9F01 9F16 9F1C 9F4E 5F36".contains(tag)) {
                out.ok(0x46, "status=TAG_NOT_ALLOWED_TO_ACCESS");
                return;
            }
        }
        settings.putAll(tags);
        out.ok(0x46, "status=SUCCESS");
    }

    private void readSettings(String tags, Out out) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i + 2 <= tags.length(); ) {
            int len = (Integer.parseInt(tags.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = tags.substring(i, i + len).toUpperCase();
            i += len;
            String v = tagValue(tag);
            if (v == null) {
                out.ok(0x48, "status=TAG_NOT_FOUND\nvalue=" + tag);
                return;
            }
            value.append(tag).append(String.format("%02X", v.length() / 2)).append(v);
        }
        out.ok(0x48, "status=SUCCESS\nvalue=" + value);
    }

    private String tagValue(String tag) {
        return settings.containsKey(tag) ? settings.get(tag) : emv.get(tag);
    }

    /** The values of a list of BER tags, one after the other (a tag the reader does not hold adds none). */
    private String tagValues(String tags) {
        StringBuilder v = new StringBuilder();
        for (int i = 0, end; i + 2 <= tags.length(); i = end) {
            end = i + 2;
            boolean more = (Integer.parseInt(tags.substring(i, end), 16) & 0x1F) == 0x1F;
            while (more && end + 2 <= tags.length()) {
                more = (Integer.parseInt(tags.substring(end, end += 2), 16) & 0x80) != 0;
            }
            v.append(nz(tagValue(tags.substring(i, end))));
        }
        return v.toString();
    }

    private String findCapk(String rid, String index) {
        for (Map.Entry<String, String[]> e : capks.entrySet()) {
            if (e.getValue()[1].equalsIgnoreCase(nz(rid)) && e.getValue()[2].equalsIgnoreCase(nz(index))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * A CAPK record in TLV: location DF824A, rid DF824B, index 9F22, exponent DF824D, size DF8250,
     * modulus DF824E, checksum DF824F (checked when given). A key with an all-zero RID written to a
     * location frees it.
     */
    private boolean updateCapk(String tlv) {
        Map<String, String> t = parseTlv(tlv);
        String location = t.get("DF824A");
        if (location == null) {
            String found = findCapk(t.get("DF824B"), t.get("9F22"));
            location = found != null ? found : String.format("%02X", capks.size());
        }
        boolean free = nz(t.get("DF824B")).matches("0*");
        String[] capk = {location, nz(t.get("DF824B")), nz(t.get("9F22")), nz(t.get("DF824D")), nz(t.get("DF8250")), t.get("DF824E"), ""};
        capk[6] = checksum(capk);
        if (t.containsKey("DF824F") && !t.get("DF824F").isEmpty() && !t.get("DF824F").equalsIgnoreCase(capk[6])) {
            return false;
        }
        if (free) {
            return capks.remove(location) != null;
        }
        capks.put(location, capk);
        return true;
    }

    /** SHA-1 over RID, index, modulus and exponent, as EMV checks a CAPK. */
    private static String checksum(String[] capk) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(hex(capk[1] + capk[2] + capk[5] + capk[3])));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String modulusOf(String seed) {
        StringBuilder m = new StringBuilder();
        for (int i = 0; m.length() < 352; i++) {
            m.append(toHex(sha(seed + i)));
        }
        return m.substring(0, 352);
    }

    private static String join(String[] record) {
        return String.join(",", record);
    }

    /*====================================== chip and NFC ======================================*/

    /** Answer to reset: TS 3B, T0 68 (TB1, TC1 and 8 historical bytes), 00 00, the PAN's first 16 digits. */
    private String atr() {
        return "3B680000" + (nz(card.get("pan")) + "0000000000000000").substring(0, 16);
    }

    /** The card's answer to an APDU: SELECT of its AID gives the FCI, anything else 6D00. */
    private String apdu(String apdu) {
        if (apdu.toUpperCase().startsWith("00A40400")) {
            String aid = apdu.substring(10, 10 + Integer.parseInt(apdu.substring(8, 10), 16) * 2);
            String label = toHex("CARD".getBytes(StandardCharsets.US_ASCII));
            String fci = "84" + String.format("%02X", aid.length() / 2) + aid + "A5" + String.format("%02X", label.length() / 2 + 2) + "50" + String.format("%02X", label.length() / 2) + label;
            return "6F" + String.format("%02X", fci.length() / 2) + fci + "9000";
        }
        return apdu.isEmpty() ? "" : "6D00";
    }

    private void nfcDetect(Hashtable<String, String> t, Out out) {
        if (!"tap".equals(entry())) {
            out.ok(0xE4, "nfcCardStatus=TIMEOUT");
            return;
        }
        String uid = card.containsKey("uid") ? card.get("uid") : toHex(sha(nz(card.get("pan")))).substring(0, 14);
        out.ok(0xE4, "nfcCardStatus=CARD_DETECTED\nnfcCardUID=" + uid + "\nndefRecord=" + nz(card.get("ndef")) + "\nvas=" + nz(card.get("vas"))
                // a detection in a VAS mode reads the merchant's pass as well
                + (t.containsKey("vasTerminalMode") ? "\nvasResult=" + (card.containsKey("vas") ? "SUCCESS" : "NON_VAS_CARD_DETECTED") : ""));
    }

    /*========================================== printer ========================================*/

    private void startPrint(Hashtable<String, String> t, Out out) {
        printTotal = t.containsKey("numOfReceipt") ? Integer.parseInt(t.get("numOfReceipt")) : 1;
        printLeft = printTotal;
        out.ok(0xFA, "index=0\nisReprint=0");
    }

    private void printed(byte[] data, Out out) {
        if (data.length == 0) {
            out.ok(0xCD, "WRONG_PRINTER_COMMAND");
            printLeft = 0;
            return;
        }
        printLeft--;
        if (printLeft > 0) {
            out.ok(0xFA, "index=" + (printTotal - printLeft) + "\nisReprint=0");
        } else {
            out.ok(0xCD, "SUCCESS");
        }
    }

    /*================================ audio jack's bare packets ================================*/

    private byte[] jack(int code, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (code) {
            case 0x7A: case 0x68: status(out, code); break;
            case 0x04:
                status(out, 0x04);
                if (data.length > 0 && data[0] == (byte) 0xF4) {
                    status(out, 0x7E);
                }
                break;
            case 0x50: ksnCounter++; packet(out, 0x50, hex(ksn())); break;
            case 0x76: // prefix, 21 FF 00 00, the tag list's length (2 bytes), the tags: their values, then 9000
                String tags = toHex(data).substring(14, Math.min(data.length, 7 + ((data[5] & 0xFF) << 8 | data[6] & 0xFF)) * 2);
                packet(out, 0x76, hex(tagValues(tags) + "9000"));
                break;
            case 0x4A: packet(out, 0x4A, hex(apdu(toHex(data).substring(2)))); break; // prefix, then the APDU
            default: break;
        }
        return out.toByteArray();
    }

    private static void status(ByteArrayOutputStream out, int code) {
        out.write(0xF1);
        out.write(code);
        out.write(0);
        out.write(0xF1 ^ code);
    }

    private static void packet(ByteArrayOutputStream out, int code, byte[] data) {
        byte[] p = new byte[data.length + 5];
        p[0] = (byte) code;
        p[2] = (byte) (data.length >> 8);
        p[3] = (byte) data.length;
        System.arraycopy(data, 0, p, 4, data.length);
        for (int i = 0; i < p.length - 1; i++) {
            p[p.length - 1] ^= p[i];
        }
        out.write(p, 0, p.length);
    }

    /*========================================== helpers =======================================*/

    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < frame.length - 1; i++) {
            if (frame[i] == (byte) 0xCC) {
                i++;
            }
            out.write(frame[i]);
        }
        return out.toByteArray();
    }

    private static Hashtable<String, String> table(String text) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                t.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return t;
    }

    private static String lines(Map<String, String> table) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(table).entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return text.toString();
    }

    /** BER-TLV in hex: tag (two bytes when the first ends in 1F, more while bit 8 is set), length, value. */
    static Map<String, String> parseTlv(String tlv) {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        int i = 0;
        while (i < tlv.length()) {
            int start = i;
            int first = Integer.parseInt(tlv.substring(i, i + 2), 16);
            i += 2;
            if ((first & 0x1F) == 0x1F) {
                while ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x80) != 0) {
                    i += 2;
                }
                i += 2;
            }
            String tag = tlv.substring(start, i).toUpperCase();
            int len = Integer.parseInt(tlv.substring(i, i + 2), 16);
            i += 2;
            if (len > 0x80) {
                int n = len - 0x80;
                len = Integer.parseInt(tlv.substring(i, i + 2 * n), 16);
                i += 2 * n;
            }
            if (i + 2 * len > tlv.length()) {
                throw new IllegalArgumentException("TLV too short at " + tag);
            }
            tags.put(tag, tlv.substring(i, i + 2 * len).toUpperCase());
            i += 2 * len;
        }
        return tags;
    }

    private byte[] crypt(int mode, byte[] data) {
        return des(mode, key, data);
    }

    private static byte[] des(int mode, byte[] key16, byte[] data) {
        return cipher("TDES_ECB", mode, key16, data);
    }

    private static byte[] pad(byte[] data) {
        return pad(data, 8);
    }

    private static byte[] pad(byte[] data, int block) {
        return Arrays.copyOf(data, (data.length + block - 1) / block * block);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    private static byte[] sha(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
