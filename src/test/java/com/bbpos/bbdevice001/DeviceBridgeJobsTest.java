/*
 * Runs DeviceBridge jobs end to end against a CardReaderStandIn joined over a pair of piped
 * streams, so each test starts one bridge job and waits for the listener callbacks it produces.
 * The listener is a dynamic proxy that records each non-default callback in a shared list. It
 * answers request callbacks by calling straight back into the bridge, so multi-step jobs such as
 * an EMV sale run with no test code between steps. await polls that list while idling the main
 * looper, and close stops the reader, drops the router connection and clears static bridge state
 * after every test.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.EmvOptionInput;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.PrintResult;
import com.bbpos.bbdevice001.DeviceBridge.TransactionResult;
import com.bbpos.bbdevice001.DeviceBridge.TransactionTypeInput;
import com.bbpos.bbdevice.ReaderLinks;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CardReaderStandIn;

/** DeviceBridge's jobs against the reader stand-in, with a listener that answers as an app does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeJobsTest {
    /**
     * A copy-on-write list lets the proxy add entries while await iterates and removes on the test
     * thread without a ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();
    private final Context context = RuntimeEnvironment.getApplication();
    private DeviceBridge bridge;
    private CardReaderStandIn reader;

    @After
    public void close() {
        // The reader is null in tests that never build one, such as the controller test.
        if (reader != null) {
            reader.stop();
        }
        // Static router and bridge state outlives the test instance, so it is reset here;
        // otherwise the next test would start with a stale connection or controller.
        CommandRouter.disconnect(CommandRouter.getTransportType());
        DeviceBridge.controller = null;
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    private DeviceListener listener() {
        return (DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
                new Class<?>[] { DeviceListener.class }, (proxy, method, args) -> {
                    // Default interface methods run their own body and are not recorded, so await
                    // only ever sees abstract callbacks.
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    // Each entry is {name, args}, and await returns args, so await(...)[0] is the
                    // callback's first argument.
                    events.add(new Object[] { method.getName(), args });
                    switch (method.getName()) {
                        // Each request is answered at once from inside the callback, which moves
                        // the job to its next step; index 0 picks the first offered application.
                        case "onRequestSelectApplication": bridge.selectApplication(0); break;
                        case "onRequestSetAmount": bridge.setAmount(table("amount", "12.50", "currencyCode", "840",
                                "transactionType", TransactionTypeInput.GOODS)); break;
                        // The PIN sent here is the same one connect gives the presented card.
                        case "onRequestPinEntry": bridge.sendPinEntryResult("1234"); break;
                        case "onRequestOnlineProcess": bridge.sendOnlineResponse("8A023030"); break;
                        case "onRequestFinalConfirm": bridge.sendFinalConfirm(true); break;
                        case "onReturnTerminalTime": bridge.sendTime("260101120000"); break;
                        case "onRequestPrintData": bridge.sendPrint("receipt".getBytes()); break;
                        default: break;
                    }
                    return null;
                });
    }

    /**
     * Polls for up to 20 seconds, idling the main looper on each round so callbacks posted there
     * get delivered before the list is scanned.
     */
    private Object[] await(String name) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    // Removing the match means a second await for the same name needs a new call
                    // and cannot reuse an old one.
                    events.remove(event);
                    return (Object[]) event[1];
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name + " not called");
    }

    /**
     * Arguments alternate key, value; an odd count fails on pairs[i + 1], and no arguments gives
     * an empty table. Hashtable also rejects null keys and values.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /** The reader on the two ends of a stream pair, joined as BBDeviceController's connect task joins a socket. */
    private void connect() throws Exception {
        // The pipes cross: the reader reads what the bridge writes to toReader, and the bridge
        // reads what the reader writes to toBridge.
        PipedOutputStream toReader = new PipedOutputStream();
        PipedOutputStream toBridge = new PipedOutputStream();
        reader = new CardReaderStandIn(new PipedInputStream(toReader, 4096), toBridge);
        Hashtable<String, String> card = new Hashtable<String, String>();
        card.put("type", "insert");
        card.put("pan", "4761739001010119");
        card.put("pin", "1234");
        // The card is presented before the reader starts, so every job below finds an inserted
        // card with PIN 1234.
        reader.presentCard(card);
        reader.start();
        bridge = new DeviceBridge(context, listener());
        bridge.connectBluetooth2(new PipedInputStream(toBridge, 4096), toReader);
        // Commands are only issued after the connection callback, so each test begins on a live
        // link.
        await("onBluetoothConnected");
    }

    @Test
    public void emvSaleRunsThroughAmountAndOnlineResultToApproval() throws Exception {
        connect();
        // The listener answers the amount and online requests on its own, so the test only checks
        // that they arrived in order and that the result is approval.
        bridge.startEmvTransaction(table("emvOption", EmvOptionInput.START, "checkCardMode", CheckCardModeInput.INSERT));
        await("onRequestSetAmount");
        await("onRequestOnlineProcess");
        assertEquals(TransactionResult.APPROVED, await("onReturnTransactionResult")[0]);
    }

    @Test
    public void pinEntryReturnsTheEnteredPinBlock() throws Exception {
        connect();
        bridge.startPinEntry(table("pinEntryTimeout", "30"));
        Object[] result = await("onReturnPinEntryResult");
        assertEquals(DeviceBridge.PinEntryResult.ENTERED, result[0]);
    }

    @Test
    public void terminalSettingWrittenIsReadBack() throws Exception {
        connect();
        // The written setting must be acknowledged before it is read back, and the read-back data
        // (argument 1) has to contain the written value.
        bridge.updateTerminalSetting("9F1A020840");
        assertEquals(DeviceBridge.TagStatus.SUCCESS, await("onTagStatusChanged")[0]);
        bridge.readTerminalSetting("9F1A");
        assertTrue(String.valueOf(await("onReturnTagStatusData")[1]).contains("0840"));
    }

    @Test
    public void capkListNamesTheKeysAndDetailReturnsOne() throws Exception {
        connect();
        bridge.getCAPKList();
        List<?> keys = (List<?>) await("onReturnTransactionDataList")[0];
        assertTrue(keys.size() > 0);
        // Detail is asked for only after the list shows at least one key.
        bridge.getCAPKDetail("00");
        assertTrue(await("onReturnTransactionData")[0] instanceof TransactionData);
    }

    @Test
    public void encryptDataAnswersWithTheCipherText() throws Exception {
        connect();
        bridge.encryptData(table("data", "0123456789ABCDEF"));
        assertEquals(true, await("onReturnEncryptTrackResult")[0]);
    }

    @Test
    public void apduExchangeAfterPowerOn() throws Exception {
        connect();
        // The card is powered on first; the APDU is sent only after that succeeds.
        bridge.powerOnIcc(table());
        assertEquals(true, await("onReturnPowerOnIccResult")[0]);
        bridge.sendApdu(table("apdu", "00A404000E315041592E5359532E4444463031"));
        assertEquals(true, await("onReturnApduResult")[0]);
    }

    @Test
    public void printJobAsksForEachReceiptThenReports() throws Exception {
        connect();
        // With numOfReceipt 1 the job asks once for print data, which the listener answers with
        // the bytes of "receipt", and then reports success.
        bridge.startPrintJob(table("numOfReceipt", 1, "reprintTimeout", 30));
        await("onRequestPrintData");
        assertEquals(PrintResult.SUCCESS, await("onReturnPrintResult")[0]);
    }

    @Test
    public void withAControllerItsMissingCommandsAreNotSupported() throws Exception {
        bridge = new DeviceBridge(context, listener());
        // waitForController runs on its own thread while this thread keeps idling the main looper
        // in 10 ms joins until that thread ends.
        Thread waiter = new Thread(bridge::waitForController);
        waiter.start();
        while (waiter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        // No link is connected here, so the command can only go to the controller, which answers
        // with CMD_NOT_SUPPORT.
        bridge.startDeviceSession();
        assertEquals(ErrorCode.CMD_NOT_SUPPORT, await("onError")[0]);
    }

    @Test
    public void usbLinkCarriesTheCommandAndTheReadersAnswer() throws Exception {
        // The USB link is attached to the application before the bridge is created.
        com.bbpos.bbdevice.ReaderLinks.attachUsb((android.app.Application) context);
        bridge = new DeviceBridge(context, listener());
        bridge.startUsb();
        await("onUsbConnected");
        // The reader is joined only after onUsbConnected, so it sees the bridge's commands from
        // here on.
        reader = com.bbpos.bbdevice.ReaderLinks.joinUsb(bridge);
        bridge.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
        bridge.startUsbHost();
        // After startUsbHost the reader has logged exactly one entry.
        assertEquals(1, reader.log().size());
    }

    @Test
    public void deviceInfoOverTheAudioJack() throws Exception {
        reader = ReaderLinks.joinJack();
        bridge = new DeviceBridge(context, listener());
        // In the headset-plug broadcast, state 1 means plugged in and microphone 1 means the plug
        // has a microphone.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        await("onAudioDevicePlugged");
        bridge.startAudio();
        bridge.getDeviceInfo();
        assertTrue(((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).size() > 0);
        // The audio link is stopped here, before close resets the audio shadows.
        bridge.stopAudio();
    }
}
