/*
 * Drives DeviceBridge against a CardReaderStandIn reader over classic Bluetooth, a pty-backed
 * serial port, Robolectric USB host and the audio jack, and also checks refusals once a controller
 * is set. Each test builds a bridge whose listener is a proxy: it records every callback in heard
 * and answers the reader's requests by calling straight back into bridge. The test thread issues a
 * command, then blocks in await until the named callback turns up, idling the main looper
 * meanwhile so that callbacks posted there are delivered. bridge and reader are shared fields.
 * tearDown prints what the reader received, stops it and closes the static link.
 */
package com.bbpos.bbdevice001;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.EmvOptionInput;
import com.bbpos.bbdevice001.DeviceBridge.TransactionTypeInput;
import com.bbpos.bbdevice.ReaderLinks;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.CardReaderStandIn;

/**
 * DeviceBridge, the SDK's entry, as an app uses it: a DeviceListener of the app's own, a link to
 * the card reader (the reader stand-in) over classic Bluetooth, serial, USB and the audio jack,
 * then the reader's jobs. Prints what the listener hears and what the reader got.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeExample {
    /**
     * Entries are {method name, args array or null}. A copy-on-write list lets callbacks be added
     * while await iterates and removes entries, with no ConcurrentModificationException.
     */
    private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The listener's replies call this field, so it must be assigned before the link is started; a
     * request arriving earlier would dereference null.
     */
    private DeviceBridge bridge;
    private CardReaderStandIn reader;

    @After
    public void tearDown() {
        // Null in tests that never create a reader, or in serial when no pty could be made.
        if (reader != null) {
            System.out.println("reader got: " + reader.log());
            reader.stop();
        }
        // the open link is static: a job that stopped half way leaves none behind for the next
        CommandRouter.disconnect(CommandRouter.getTransportType());
        // Resets the shadow audio source and track state that audioJack leaves behind, so the next
        // test starts from an empty jack.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    /** The app's listener: prints each callback and answers the reader's requests as an app does. */
    private DeviceListener listener() {
        // A java.lang.reflect.Proxy sends equals, hashCode and toString to the handler too, so
        // they are answered here rather than recorded. Returning null for hashCode would fail when
        // it is unboxed to int.
        return (DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
                new Class<?>[] { DeviceListener.class }, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // equals is proxy identity, hashCode is the identity hash, and toString
                        // gives a fixed label.
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "app listener";
                    }
                    // Default methods of DeviceListener run their own body instead of being
                    // recorded as callbacks.
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    System.out.println("  listener hears " + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
                    // The callback is recorded before the reply below is sent to the bridge.
                    heard.add(new Object[] { method.getName(), args });
                    // Requests are answered synchronously from the callback's own thread. For
                    // example, onRequestPrintData with args[0] = 1 sends the bytes of "receipt 1".
                    // Any other callback is only recorded.
                    switch (method.getName()) {
                        case "onRequestSelectApplication": bridge.selectApplication(0); break;
                        case "onRequestSetAmount": bridge.setAmount(amount()); break;
                        // Sends the same PIN that insertedCard presents to the reader.
                        case "onRequestPinEntry": bridge.sendPinEntryResult("1234"); break;
                        case "onRequestOnlineProcess": bridge.sendOnlineResponse("8A023030"); break;
                        case "onRequestFinalConfirm": bridge.sendFinalConfirm(true); break;
                        case "onReturnTerminalTime": bridge.sendTime("260101120000"); break;
                        case "onRequestPrintData": bridge.sendPrint(("receipt " + args[0]).getBytes()); break;
                        default: break;
                    }
                    // Every listener method is treated as returning nothing.
                    return null;
                });
    }

    /**
     * The table setAmount receives when the reader asks for the amount: a decimal amount string,
     * zero cashback, the currency code and a goods transaction.
     */
    private static Hashtable<String, Object> amount() {
        Hashtable<String, Object> amount = new Hashtable<String, Object>();
        amount.put("amount", "12.50");
        amount.put("cashbackAmount", "0");
        amount.put("currencyCode", "840");
        amount.put("transactionType", TransactionTypeInput.GOODS);
        return amount;
    }

    /**
     * Polls until the deadline, which is seconds * 1000 ms from now (30 gives 30000 ms). Each
     * round idles the main looper, takes the first recorded call with this name and returns its
     * args, which are null for a no-argument callback. Otherwise it sleeps 10 ms and tries again.
     * If nothing arrives it fails with "<name> not heard".
     */
    private Object[] await(String name, long seconds) {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : heard) {
                if (call[0].equals(name)) {
                    // Removing the entry means a second await for the same name needs a new
                    // callback. Object[] uses identity equality, so exactly this entry is removed.
                    heard.remove(call);
                    return (Object[]) call[1];
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait becomes a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name + " not heard");
    }

    /**
     * Defaults to a 10-second wait.
     */
    private Object[] await(String name) {
        return await(name, 10);
    }

    private static String fields(TransactionData key) {
        // in CAPK order: location, rid, index, exponent, size, modulus, checksum
        return String.join(", ", key.typeCode, key.serialNumber, key.mode, key.keyInfo, key.code, key.extra, key.hashValue);
    }

    /**
     * Builds a table from alternating key and value pairs, so table("numOfReceipt", 1,
     * "reprintTimeout", 30) holds two Integer values. With no pairs it returns an empty table, as
     * powerOnIcc gets. Keys must be Strings, values must not be null (Hashtable rejects null), and
     * an odd count fails on the last index.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    private static Hashtable<String, String> strings(String... pairs) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /**
     * The card presented to the reader before each link starts: an inserted chip card with PIN
     * 1234.
     */
    private static Hashtable<String, String> insertedCard() {
        return strings("type", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234");
    }

    @Test
    public void bluetooth() throws Exception {
        System.out.println("== DeviceBridge over classic Bluetooth");
        Application app = RuntimeEnvironment.getApplication();
        // Grants the application the Bluetooth connect and scan permissions before any adapter or
        // device call is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The shadow socket exposes what the bridge writes as a readable sink and lets the reader
        // push its replies in through the feeder.
        ShadowBluetoothSocket link = shadowOf(socket);
        reader = new CardReaderStandIn(link.getOutputStreamSink(), link.getInputStreamFeeder());
        // The card is presented before the reader starts, so the first card check finds it.
        reader.presentCard(insertedCard());
        reader.start();
        bridge = new DeviceBridge(context, listener());
        bridge.startBluetoothClassic(device, socket);
        // No job is sent until the link reports that it is connected.
        await("onBluetoothConnected");
        jobs();
        // Closes the Bluetooth link before stopping the bridge.
        bridge.disconnectBtv2();
        bridge.stop();
    }

    /** The reader's jobs over the open link. */
    private void jobs() {
        // Runs the jobs in an order the reader needs: a card check before the EMV sale, and the
        // ICC powered on before the APDU and off after it. During these jobs the listener answers
        // the reader's requests by itself.
        System.out.println("-- device info");
        bridge.getDeviceInfo();
        await("onReturnDeviceInfo");

        System.out.println("-- card check");
        bridge.checkCard(table("checkCardMode", CheckCardModeInput.SWIPE_OR_INSERT_OR_TAP));
        // await searches all recorded calls, so both callbacks must arrive but their order is not
        // checked.
        await("onWaitingForCard");
        await("onReturnCheckCardResult");

        System.out.println("-- EMV sale: amount, online result, final confirm");
        bridge.startEmvTransaction(table("emvOption", EmvOptionInput.START, "checkCardMode", CheckCardModeInput.INSERT));
        // Allows 30 seconds because the sale goes through the amount, online and final-confirm
        // requests, each answered by the listener.
        await("onReturnTransactionResult", 30);

        System.out.println("-- PIN entry");
        bridge.startPinEntry(strings("pinEntryTimeout", "30"));
        await("onReturnPinEntryResult");

        System.out.println("-- terminal settings and AID");
        bridge.updateTerminalSetting("9F1A020840");
        await("onTagStatusChanged");
        bridge.readTerminalSetting("9F1A");
        await("onReturnTagStatusData");
        bridge.updateAID(strings("aid", "A0000000031010", "appVersion", "008C"));
        await("onReturnUpdateAidResult");
        bridge.readAID("0");
        await("onReturnReadAidResult");

        System.out.println("-- CAPK");
        bridge.getCAPKList();
        // The first argument of onReturnTransactionDataList is a list of TransactionData, one per
        // CAPK.
        for (Object key : (List<?>) await("onReturnTransactionDataList")[0]) {
            System.out.println("  CAPK " + fields((TransactionData) key));
        }
        bridge.getCAPKDetail("00");
        System.out.println("  CAPK detail " + fields((TransactionData) await("onReturnTransactionData")[0]));

        System.out.println("-- encryption");
        bridge.encryptData(strings("data", "0123456789ABCDEF"));
        await("onReturnEncryptTrackResult");
        bridge.encryptPin(table("pin", "1234", "pan", "4761739001010119"));
        await("onReturnEncryptPinResult");

        System.out.println("-- APDU");
        bridge.powerOnIcc(table());
        await("onReturnPowerOnIccResult");
        bridge.sendApdu(table("apdu", "00A404000E315041592E5359532E4444463031"));
        await("onReturnApduResult");
        bridge.powerOffIcc();
        await("onReturnPowerOffIccResult");

        System.out.println("-- printing");
        // One receipt is asked for. The onRequestPrintData reply in the listener supplies its
        // bytes before the print result comes back.
        bridge.startPrintJob(table("numOfReceipt", 1, "reprintTimeout", 30));
        await("onReturnPrintResult");
    }

    /**
     * With a BBDeviceController set (WaitForControllerTask's job), commands the controller lacks
     * are refused with CMD_NOT_SUPPORT, as before.
     */
    @Test
    public void notSupportedWithAController() throws Exception {
        System.out.println("== DeviceBridge with a BBDeviceController set");
        bridge = new DeviceBridge(context, listener());
        // waitForController blocks, so it runs on its own thread. The test thread keeps idling the
        // main looper so that anything the waiter posts there still runs, and join(10) bounds each
        // round.
        Thread waiter = new Thread(bridge::waitForController);
        waiter.start();
        while (waiter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        // Each of the five commands is expected to end in an onError, whose arguments are printed.
        for (Runnable command : new Runnable[] { bridge::startDeviceSession, bridge::startPinPad, bridge::getFirmware,
                bridge::startSignatureCapture, () -> bridge.setDisplay("HELLO") }) {
            command.run();
            System.out.println("  -> " + Arrays.toString(await("onError")));
        }
        // controller is static, so it is cleared here to keep later tests from seeing it.
        DeviceBridge.controller = null;
        bridge.stop();
    }

    /**
     * The built-in serial port: the setting bbdevice.serial.device points it at a pty of this
     * machine, whose other side (a small python relay) is the reader's line.
     */
    @Test
    public void serial() throws Exception {
        System.out.println("== DeviceBridge over serial");
        Process pty;
        try {
            // The Python relay opens a pty pair, sets both ends raw and prints the slave's device
            // name on one line. It then copies master output to its stdout and its stdin to the
            // master, and exits when stdin closes.
            pty = new ProcessBuilder("python3", "-c", "import os,pty,select,sys,tty\n"
                + "m,s=pty.openpty();tty.setraw(m);tty.setraw(s);sys.stdout.write(os.ttyname(s)+'\\n');sys.stdout.flush()\n"
                + "while 1:\n for f in select.select([m,0],[],[])[0]:\n  d=os.read(f,4096)\n  if not d: sys.exit()\n"
                + "  os.write(1 if f==m else m,d)\n").start();
        } catch (java.io.IOException e) {
            // Without python3 the test only prints this and returns, so it passes with nothing
            // run.
            System.out.println("  no pty here: the serial job needs python3 to make one (" + e.getMessage() + ")");
            return;
        }
        try {
            InputStream line = pty.getInputStream();
            StringBuilder name = new StringBuilder();
            // Reads the device name up to the newline, or up to end of stream if the relay dies
            // first.
            for (int c; (c = line.read()) != '\n' && c >= 0;) {
                name.append((char) c);
            }
            // Must be set before startSerial so that the bridge opens this pty.
            System.setProperty("bbdevice.serial.device", name.toString());
            System.out.println("  serial port: " + name);
            // The reader reads what the bridge wrote to the slave from the relay's stdout, and its
            // replies go to the relay's stdin and back to the bridge.
            reader = new CardReaderStandIn(line, pty.getOutputStream());
            reader.presentCard(insertedCard());
            reader.start();
            bridge = new DeviceBridge(context, listener());
            bridge.startSerial();
            await("onSerialConnected");
            bridge.getDeviceInfo();
            await("onReturnDeviceInfo");
            bridge.checkCard(table("checkCardMode", CheckCardModeInput.INSERT));
            await("onReturnCheckCardResult");
            bridge.stopSerial();
            bridge.stop();
        } finally {
            // Runs even when a step fails, so the property never leaks into other tests and the
            // relay process is killed.
            System.clearProperty("bbdevice.serial.device");
            pty.destroy();
        }
    }

    /**
     * USB host: the reader is a USB device with a bulk in and a bulk out endpoint; what the link
     * writes reaches the reader, whose answer comes back through the in endpoint.
     */
    @Test
    public void usb() throws Exception {
        System.out.println("== DeviceBridge over USB");
        // Registers the reader as an attached USB device before the bridge looks for one.
        com.bbpos.bbdevice.ReaderLinks.attachUsb((android.app.Application) context);
        bridge = new DeviceBridge(context, listener());
        bridge.startUsb();
        await("onUsbConnected");
        // Robolectric makes a new connection for each openDevice: the reader is joined to the one the link opened.
        reader = com.bbpos.bbdevice.ReaderLinks.joinUsb(bridge);
        bridge.getDeviceInfo();
        await("onReturnDeviceInfo");
        bridge.startUsbHost();
        bridge.stop();
    }

    /**
     * The audio jack: commands leave as tones through AudioTrack; the reader's modem (AudioJackReader)
     * decodes them, the reader answers, and its tones come back through AudioRecord to the SDK's
     * own decoder.
     */
    @Test
    public void audioJack() throws Exception {
        System.out.println("== DeviceBridge over the audio jack");
        // The reader is joined to the jack before the bridge exists, so the first tones have
        // someone to decode them.
        reader = ReaderLinks.joinJack();
        reader.presentCard(insertedCard());
        bridge = new DeviceBridge(context, listener());
        // A headset-plug broadcast with state and microphone set to 1 reports a plugged-in device,
        // which is what makes the bridge send onAudioDevicePlugged.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        await("onAudioDevicePlugged");
        bridge.startAudio();
        bridge.getDeviceInfo();
        // Allows 20 seconds because every command and reply crosses the jack as tones.
        await("onReturnDeviceInfo", 20);
        bridge.checkCard(table("checkCardMode", CheckCardModeInput.INSERT));
        await("onReturnCheckCardResult", 20);
        bridge.stopAudio();
        bridge.stop();
    }
}
