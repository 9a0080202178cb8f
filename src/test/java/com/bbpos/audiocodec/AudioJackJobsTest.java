package com.bbpos.audiocodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionType;
import com.bbpos.bbdevice.HexUtil;
import com.bbpos.bbdevice.ReaderLinks;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CardReaderStandIn;

/** The audio-jack controller's jobs against the reader stand-in behind its audio modem. */
@RunWith(RobolectricTestRunner.class)
public class AudioJackJobsTest {
    private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
    private final Context context = RuntimeEnvironment.getApplication();
    private PartnerEmvSwipeController controller;
    private BBDeviceController bbdevice;
    private CardReaderStandIn reader;

    @Before
    public void joinReader() {
        reader = ReaderLinks.joinJack();
        Hashtable<String, String> card = new Hashtable<String, String>();
        card.put("type", "insert");
        card.put("pan", "4761739001010119");
        reader.presentCard(card);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.deleteController();
        }
        if (bbdevice != null) {
            bbdevice.releaseBBDeviceController();
        }
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
            }
            calls.add(new Object[] { method.getName(), args });
            switch (method.getName()) {
                case "onRequestSetAmount": controller.startTransaction("12.50", "0", "840", TransactionType.GOODS); break;
                case "onDataList": controller.startReadApp(0); break;
                case "onRequestPinEntry": controller.startPinEntry("1234"); break;
                case "onDataReceived": controller.startEmvWithData("8A023030"); break;
                case "onRequestTerminalTime": controller.startSetTerminalTime("260101120000"); break;
                // the controller has no call of its own that answers a final confirm: the SDK-mode bridge takes it
                case "onRequestFinalConfirm": EmvSwipeController.deviceController.sendFinalConfirm(true); break;
                case "onRequestSelectApplication": bbdevice.selectApplication(1); break;
                case "onRequestOnlineProcess": bbdevice.sendOnlineProcessResult("8A023030"); break;
                default: break;
            }
            return null;
        }));
    }

    private Object[] waitForCall(String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return (Object[]) call[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " not called");
    }

    private void plugIn() {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    private void startJack() throws InterruptedException {
        controller = PartnerEmvSwipeController.getInstance(context, listener(PartnerEmvSwipeControllerListener.class));
        plugIn();
        waitForCall("onDevicePlugged");
        controller.startAudio();
        // the receiver skips its first 0.6 s of recording
        Thread.sleep(800);
    }

    @Test
    public void autoConfigKeepsTheFirstSettingTheReaderAnswers() throws Exception {
        startJack();
        controller.startAudioCheck();
        Object[] completed = waitForCall("onAutoConfigCompleted");
        assertEquals(true, completed[0]);
        assertEquals("0,0,0,0", completed[1]);
    }

    @Test
    public void cancelCheckCardIsConfirmedByTheReader() throws Exception {
        startJack();
        controller.cancelCheckCard();
        assertEquals(true, waitForCall("onReturnCancelCheckCardResult")[0]);
    }

    private static Hashtable<Integer, String[]> entry(int key, String... fields) {
        Hashtable<Integer, String[]> entries = new Hashtable<Integer, String[]>();
        entries.put(key, fields);
        return entries;
    }

    /**
     * Tag requests (118) and raw data (74) behind the prefix byte: an entry, then its extra tag 9F1A,
     * whose value comes back; after it a plain entry gets its own tag's value, and after another
     * such request the SELECT gets the FCI.
     */
    @Test
    public void rawDataAndTagRequestReachTheReader() throws Exception {
        startJack();
        controller.startUpdateAid(entry(1, "15", "00000000000000", "00", "9F1A"));
        assertEquals("08409000", ((Hashtable<?, ?>) waitForCall("onReturnViposBatchExchangeApduResult")[0]).get(1));
        controller.startUpdateAid(entry(2, "01", "00000000000000", "9F33"));
        assertEquals("E0F8C89000", ((Hashtable<?, ?>) waitForCall("onReturnViposBatchExchangeApduResult")[0]).get(2));
        controller.startUpdateAid(entry(1, "15", "00000000000000", "00", "9F1A"));
        waitForCall("onReturnViposBatchExchangeApduResult");
        controller.startCommand(HexUtil.toBytes("00A4040007A0000000031010"));
        assertTrue(waitForCall("onReturnViposExchangeApduResult")[0].toString().matches("6F.*A0000000031010.*9000"));
    }

    /**
     * SDK mode: connectDevice gives a DeviceBridge the forwarder, and the sale runs through the bridge,
     * with the amount asked for even after a refused one;
     * so do a tag request with an extra tag, answered with the reader's values, and raw data (an APDU),
     * answered as on the tone route.
     */
    @Test
    public void sdkModeRunsTheSaleThroughTheBridge() throws Exception {
        startJack();
        controller.stopAudio();
        Thread connect = new Thread(() -> controller.connectDevice(null));
        connect.start();
        while (EmvSwipeController.deviceController == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        plugIn();
        while (connect.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            connect.join(10);
        }
        controller.startAudio();
        // an amount with more decimals than the currency has is refused, and the sale after it asks again
        controller.startStartEmv(table("amount", "12.345", "cashbackAmount", "0", "currencyCode", "840", "transactionType", TransactionType.GOODS));
        assertEquals(BBDeviceController.Error.INPUT_INVALID_FORMAT, waitForCall("onError")[0]);
        Hashtable<String, Object> options = new Hashtable<String, Object>();
        options.put("emvOption", "START");
        options.put("checkCardMode", "INSERT");
        controller.startStartEmv(options);
        waitForCall("onRequestSetAmount");
        assertEquals(TransactionResult.APPROVED, waitForCall("onTransactionResult")[0]);
        controller.startUpdateAid(entry(1, "15", "00000000000000", "00", "9F1A"));
        assertEquals("08409000", ((Hashtable<?, ?>) waitForCall("onReturnViposBatchExchangeApduResult")[0]).get(1));
        controller.startCommand(HexUtil.toBytes("00A4040007A0000000031010"));
        assertTrue(waitForCall("onReturnViposExchangeApduResult")[0].toString().matches("6F.*A0000000031010.*9000"));
    }

    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /** Runs the main looper for that long. */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** BBDeviceController.startAudio with the reader plugged in: its calls go over the bridge's jack link. */
    private void startBBDevice() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bbdevice = BBDeviceController.getInstance(context, listener(BBDeviceController.BBDeviceControllerListener.class));
        bbdevice.startAudio();
        plugIn();
        waitForCall("onAudioDevicePlugged");
        Thread.sleep(800);
    }

    /** As over Bluetooth LE: a sale with the second of two apps chosen, a CAPK updated, found and removed. */
    @Test
    public void bbDeviceControllerSaleWithAnAppChosenAndCapkOverTheJack() throws Exception {
        startBBDevice();
        Hashtable<String, String> card = new Hashtable<String, String>();
        card.put("type", "insert");
        card.put("pan", "4761739001010119");
        card.put("cvm", "signature");
        card.put("apps", "A0000000031010:VISA CREDIT,A0000000032010:VISA ELECTRON");
        reader.presentCard(card);
        bbdevice.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "amount", "12.50", "terminalTime", "260101120000"));
        assertEquals("A0000000032010", BBDeviceController.decodeTlv((String) waitForCall("onRequestOnlineProcess")[0]).get("4F"));
        assertEquals(TransactionResult.APPROVED, waitForCall("onReturnTransactionResult")[0]);
        CAPK capk = new CAPK();
        capk.location = "01";
        capk.rid = "A000000004";
        capk.index = "05";
        capk.exponent = "03";
        capk.size = "0008";
        capk.modulus = "C1D2E3F405162738";
        capk.checksum = "";
        bbdevice.updateCAPK(capk);
        assertEquals(true, waitForCall("onReturnUpdateCAPKResult")[0]);
        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("rid", "A000000004");
        key.put("index", "05");
        bbdevice.findCAPKLocation(key);
        assertEquals("01", waitForCall("onReturnCAPKLocation")[0]);
        bbdevice.removeCAPK(key);
        assertEquals(true, waitForCall("onReturnRemoveCAPKResult")[0]);
    }

    /** As over Bluetooth LE: an AID read, the ICC powered off, a session begun and reset. */
    @Test
    public void bbDeviceControllerAidIccAndSessionOverTheJack() throws Exception {
        startBBDevice();
        bbdevice.readAID("0");
        assertEquals("A0000000031010", ((Hashtable<?, ?>) waitForCall("onReturnReadAIDResult")[0]).get("aid"));
        bbdevice.powerOffIcc();
        assertEquals(true, waitForCall("onReturnPowerOffIccResult")[0]);
        bbdevice.initSession("VENDOR-TOKEN-1");
        waitForCall("onSessionInitialized");
        assertTrue(bbdevice.isSessionInitialized());
        bbdevice.resetSession();
        for (int i = 0; i < 300 && bbdevice.isSessionInitialized(); i++) {
            run(10);
        }
        assertFalse(bbdevice.isSessionInitialized());
    }

    /**
     * A stop within half a second of a command, then a start at once, three times; a stop of a
     * settled link; a stop with a command pending and a start seconds later: each new link gets
     * its answers, and no stop ends in an error, an unplug or an exception on the SDK's threads.
     */
    @Test
    public void bbDeviceControllerRestartsTheJackAtOnce() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add(new Object[] { "uncaught", new Object[] { e } }));
        startBBDevice();
        for (int i = 0; i < 3; i++) {
            bbdevice.getDeviceInfo();
            run(300);
            bbdevice.stopAudio();
            bbdevice.startAudio();
            run(100);
            // the old link may have answered before the stop: only the new link's answer counts
            calls.removeIf(call -> call[0].equals("onReturnDeviceInfo"));
            bbdevice.getDeviceInfo();
            assertEquals("4454000123", ((Hashtable<?, ?>) waitForCall("onReturnDeviceInfo")[0]).get("serialNumber"));
            bbdevice.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT));
            assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, waitForCall("onReturnCheckCardResult")[0]);
        }
        // a settled link: the reset goes out before the stop; then one with a command pending,
        // stopped for a while: its reset is written after the link closed
        run(1000);
        bbdevice.stopAudio();
        bbdevice.startAudio();
        run(100);
        bbdevice.getDeviceInfo();
        run(300);
        bbdevice.stopAudio();
        run(2500);
        bbdevice.startAudio();
        run(100);
        calls.removeIf(call -> call[0].equals("onReturnDeviceInfo"));
        bbdevice.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) waitForCall("onReturnDeviceInfo")[0]).get("serialNumber"));
        run(1000);
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Object[] call : calls) {
            assertFalse(call[0] + " " + java.util.Arrays.deepToString((Object[]) call[1]),
                    call[0].equals("onError") || call[0].equals("onAudioDeviceUnplugged") || call[0].equals("uncaught"));
        }
    }

    @Test
    public void bbDeviceControllerStartsTheJackAndItsAutoConfig() throws Exception {
        startBBDevice();
        bbdevice.startAudioAutoConfig();
        assertTrue(waitForCall("onAudioAutoConfigCompleted")[1].toString().startsWith("0,0,0,0"));
        bbdevice.stopAudio();
    }
}
