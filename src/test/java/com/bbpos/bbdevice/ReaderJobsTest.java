/*
 * Runs the reader's jobs the way an app does: BBDeviceController.getInstance, a link, the public
 * call, then the listener callback. Links are classic Bluetooth, found by a scan and carried on a
 * shadow RFCOMM socket; LE through ReaderLinks.connectLowEnergy; USB; or the audio jack. The proxy
 * listener stores callbacks in `heard` and answers the reader's requests itself, so an EMV sale
 * runs from startEmv to its result without the test stepping it. await takes callbacks out of
 * `heard` in arrival order, which lets a test find a repeated callback in turn and treat anything
 * left over as unexpected. The tests also cover dropped and refused links, stale LE GATT reports,
 * and a TLV round trip.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.CardReaderStandIn;

/**
 * The reader's jobs as an app runs them: BBDeviceController.getInstance, a classic Bluetooth link
 * found by a scan (the reader stand-in on the socket the SDK opens), the public call, the
 * listener's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * Entries are {name, args}; a callback with no arguments is stored with an empty array, so
     * callers always get an array.
     */
    private final List<Object[]> heard = new CopyOnWriteArrayList<Object[]>();
    private final Application app = RuntimeEnvironment.getApplication();
    private BBDeviceController controller;
    private CardReaderStandIn reader;
    private BluetoothDevice device;
    /** The reader's end of the classic socket: closing it is the reader dropping the link. */
    private java.io.OutputStream readerEnd;
    /** The amount and currency (ISO 4217 number) the app sets when the reader asks. */
    private String[] amount = {"12.50", "840"};

    @After
    public void tearDown() {
        // The null checks cover tests that fail before connecting; the reader thread is stopped
        // before the controller is released.
        if (reader != null) {
            reader.stop();
        }
        if (controller != null) {
            controller.releaseBBDeviceController();
        }
        // each test has its own application: the next getInstance builds a controller on it
        BBDeviceController.instance = null;
        // The audio shadows are static, and the jack test sets them, so they are cleared after
        // each test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    private BBDeviceController.BBDeviceControllerListener listener() {
        return (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, (proxy, method, args) -> {
                    // Object's methods are answered locally, with a constant hashCode, so the SDK
                    // can hold and compare the listener.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "listener";
                    }
                    heard.add(new Object[] {method.getName(), args == null ? new Object[0] : args});
                    // Each request is answered inline, on whichever thread delivers the callback.
                    // The replies are the second application (index 1), the `amount` field with
                    // GOODS, PIN 1234, a final confirm of true, the online result "8A023030", a
                    // fixed terminal time, and receipt text built from the request's first
                    // argument.
                    switch (method.getName()) {
                        case "onRequestSelectApplication": controller.selectApplication(1); break;
                        case "onRequestSetAmount": controller.setAmount(table("amount", amount[0], "cashbackAmount", "0",
                                "currencyCode", amount[1], "transactionType", BBDeviceController.TransactionType.GOODS)); break;
                        case "onRequestPinEntry": controller.sendPinEntryResult("1234"); break;
                        case "onRequestFinalConfirm": controller.sendFinalConfirmResult(true); break;
                        case "onRequestOnlineProcess": controller.sendOnlineProcessResult("8A023030"); break;
                        case "onRequestTerminalTime": controller.sendTerminalTime("260101120000"); break;
                        // args[0] is the receipt index, so printAsksForEachReceipt prints "receipt
                        // 0", then "receipt 1".
                        case "onRequestPrintData": controller.sendPrintData(BBDeviceController.getUnicodeCommand("receipt " + args[0])); break;
                        default: break;
                    }
                    return null;
                });
    }

    /** The arguments of the first callback of that name not yet taken. */
    private Object[] await(String name) throws InterruptedException {
        // About five seconds of 10 ms polls, idling the main looper each time. It takes and
        // removes the earliest matching entry, so two awaits for the same name return two
        // different callbacks in order.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : heard) {
                if (call[0].equals(name)) {
                    heard.remove(call);
                    return (Object[]) call[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " not heard");
    }

    /**
     * Arguments alternate key and value; an odd count throws on pairs[i + 1]. With no arguments it
     * gives the empty table that powerOnIcc receives.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /**
     * The same pairing, but for the calls that take string-only tables.
     */
    private static Hashtable<String, String> strings(String... pairs) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /** Scans, finds the reader and connects over classic Bluetooth. */
    private void connect() throws Exception {
        // Classic link setup: grant permissions, get the controller, and name the device "Reader
        // 4454" as a classic device. The reader joins before the scan, so the socket the SDK opens
        // already has it attached.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        controller = BBDeviceController.getInstance(app, listener());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:54");
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("Reader 4454");
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        joinReader();
        // The scan filters on the "Reader" name prefix, with 10 as its timeout.
        controller.startBTScan(new String[] {"Reader"}, 10);
        // Lets the scan start and the main looper run before ACTION_FOUND announces the device.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The scan result list must start with this device before the scan is stopped and
        // connectBT is called.
        assertEquals(device, ((List<?>) await("onBTReturnScanResults")[0]).get(0));
        controller.stopBTScan();
        controller.connectBT(device);
        assertEquals(device, await("onBTConnected")[0]);
    }

    /** The reader stand-in on the socket the SDK's next classic connect opens. */
    private void joinReader() throws Exception {
        joinReader(0);
    }

    private void joinReader(long firstAnswerDelay) throws Exception {
        // The SDK's writes reach the reader through ReaderLinks.slow, which delays the reader's
        // first answer by firstAnswerDelay milliseconds (0 means at once); the reader answers into
        // readerEnd.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        readerEnd = shadowSocket.getInputStreamFeeder();
        reader = new CardReaderStandIn(ReaderLinks.slow(shadowSocket.getOutputStreamSink(), firstAnswerDelay), readerEnd);
        reader.start();
    }

    @Test
    public void bluetoothConnectRefusesASecondConnectAndDisconnects() throws Exception {
        connect();
        // A second connect while the link is up is refused with
        // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, and the link stays up until disconnectBT.
        controller.connectBT(device);
        assertEquals(BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, await("onError")[0]);
        controller.disconnectBT();
        await("onBTDisconnected");
        assertEquals(BBDeviceController.ConnectionMode.NONE, controller.getConnectionMode());
    }

    @Test
    public void connectAgainAfterADisconnectOrAReleaseGetsDeviceInfo() throws Exception {
        connect();
        controller.disconnectBT();
        await("onBTDisconnected");
        // the same reader on a new socket
        ShadowBluetoothDevice.reset();
        // The old reader is stopped before a new one joins, so the second connectBT gets a new
        // socket pair.
        reader.stop();
        joinReader();
        controller.connectBT(device);
        await("onBTConnected");
        controller.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
        // released with the link up, then connected again: the old link's end is not the new link's
        controller.releaseBBDeviceController();
        controller = BBDeviceController.getInstance(app, listener());
        // Keeps the released link's reader end so it can be closed once the new link is up.
        java.io.OutputStream oldEnd = readerEnd;
        reader.stop();
        ShadowBluetoothDevice.reset();
        joinReader();
        controller.connectBT(device);
        await("onBTConnected");
        // Closing it drops only the released link. The 3.5 s sleep lets any drop handling run
        // before the new link is used; then device info must still arrive and no onBTDisconnected
        // may have been heard.
        oldEnd.close();
        Thread.sleep(3500);
        controller.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
        for (Object[] call : heard) {
            assertTrue("new link dropped", !call[0].equals("onBTDisconnected"));
        }
    }

    @Test
    public void lowEnergyScanConnectAndOneDisconnect() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Declares Bluetooth LE support, which this test's scan and connect rely on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = BBDeviceController.getInstance(app, listener());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:58");
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("Reader 4458 LE");
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        controller.startBTScan(new String[] {"Reader"}, 10);
        // ReaderLinks.advertise reports the device to the running scan as an LE advertisement
        // under this name.
        ReaderLinks.advertise(device, "Reader 4458 LE");
        assertEquals(device, ((List<?>) await("onBTReturnScanResults")[0]).get(0));
        controller.stopBTScan();
        reader = ReaderLinks.connectLowEnergy(controller, device);
        assertEquals(device, await("onBTConnected")[0]);
        // a packet queued just after the SDK's LE sender found its queue empty is still written
        final BleSendThread sender = BBDeviceController.bluetoothController.sendThread;
        final DataPacket packet = new DataPacket((byte) 0x42, new byte[] {1});
        // Only the first size() call on the sender's own thread is changed. It starts sendCommand
        // on another thread, waits up to 500 ms for the packet to land in the list, and still
        // reports 0. So the sender sees an empty queue just after the packet was added. Other
        // threads and later calls see the real size.
        sender.sendQueue = new ArrayList<Object>() {
            private boolean queued;

            @Override
            public int size() {
                if (queued || Thread.currentThread() != sender) {
                    return super.size();
                }
                queued = true;
                new Thread(() -> controller.sendCommand(packet)).start();
                try {
                    for (int i = 0; i < 50 && super.size() == 0; i++) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                }
                return 0;
            }
        };
        // Waking the sender on bleSendLock makes it check its queue and reach the overridden
        // size().
        synchronized (BluetoothManager.bleSendLock) {
            BluetoothManager.bleSendLock.notifyAll();
        }
        // The expected bytes are BluetoothManager.frame of the packet's plain serialization. The
        // loop polls up to about two seconds for the TX characteristic to carry them.
        String frame = HexUtil.toHexString(BluetoothManager.frame(packet.serializePlain()));
        for (int i = 0; i < 200 && !frame.equals(HexUtil.toHexString(BBDeviceController.bluetoothController.txCharacteristic.getValue())); i++) {
            Thread.sleep(10);
        }
        assertEquals(frame, HexUtil.toHexString(BBDeviceController.bluetoothController.txCharacteristic.getValue()));
        BluetoothGatt gatt = BBDeviceController.bluetoothController.bluetoothGatt;
        // a device's timing: disconnect() reports nothing at once, the old GATT reports its end while another reader connects
        BluetoothGattCallback sdkCallback = shadowOf(gatt).getGattCallback();
        // An empty callback means disconnect() reports nothing to the SDK right away. sdkCallback
        // is kept so the old GATT's end can be delivered to the SDK later.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        controller.disconnectBT();
        reader.stop();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:59");
        ((ShadowBluetoothDevice) Shadow.extract(other)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The last argument delivers STATE_DISCONNECTED for the old GATT on the SDK's callback as
        // part of connecting the other device.
        reader = ReaderLinks.connectLowEnergy(controller, other, 0, () -> sdkCallback
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(other, await("onBTConnected")[0]);
        controller.getDeviceInfo();
        await("onReturnDeviceInfo");
        // The old GATT must be closed and the new one open. After 200 ms and an idle, no
        // onBTDisconnected may be heard, because the late report belongs to a link that has
        // already ended.
        assertTrue("GATT left open", shadowOf(gatt).isClosed());
        assertTrue("new GATT closed", !shadowOf(BBDeviceController.bluetoothController.bluetoothGatt).isClosed());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (Object[] call : heard) {
            assertTrue("onBTDisconnected for the ended link", !call[0].equals("onBTDisconnected"));
        }
        // The current link must still report its own disconnect.
        controller.disconnectBT();
        await("onBTDisconnected");
    }

    /**
     * The reader itself drops the link (switched off, out of range), over classic Bluetooth and
     * over LE: the drop is heard once, and a connect seconds later, one at once and one to a
     * reader slow to answer its first frame each get the reader's device info.
     */
    @Test
    public void aLinkTheReaderDropsEndsOnceAndTheNextConnectWorks() throws Exception {
        connect();
        // First over classic Bluetooth, then over LE: switching disconnects, stops the classic
        // reader, enables LE and connects to a new LE address.
        for (boolean lowEnergy : new boolean[] {false, true}) {
            if (lowEnergy) {
                controller.disconnectBT();
                await("onBTDisconnected");
                reader.stop();
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:58");
                ((ShadowBluetoothDevice) Shadow.extract(device)).setType(BluetoothDevice.DEVICE_TYPE_LE);
                reader = ReaderLinks.connectLowEnergy(controller, device);
                assertEquals(device, await("onBTConnected")[0]);
            }
            controller.getDeviceInfo();
            await("onReturnDeviceInfo");
            // Each pair is {ms to wait after the drop, first-answer delay ms}. {4000, 0}
            // reconnects four seconds later, {0, 0} at once, and {0, 2500} at once to a reader
            // that takes 2.5 s to answer its first frame.
            for (long[] wait : new long[][] {{4000, 0}, {0, 0}, {0, 2500}}) {
                BluetoothGatt gatt = BBDeviceController.bluetoothController.bluetoothGatt;
                // The reader drops the link: over classic by closing its feed into the SDK, over
                // LE by Robolectric reporting the GATT disconnected.
                reader.stop();
                if (lowEnergy) {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                } else {
                    readerEnd.close();
                }
                // await removed the first onBTDisconnected. After the wait and an idle, any entry
                // of that name still in heard is a second report.
                await("onBTDisconnected");
                assertTrue("GATT left open", !lowEnergy || shadowOf(gatt).isClosed());
                Thread.sleep(wait[0]);
                shadowOf(Looper.getMainLooper()).idle();
                for (Object[] call : heard) {
                    assertTrue("onBTDisconnected twice", !call[0].equals("onBTDisconnected"));
                }
                if (lowEnergy) {
                    reader = ReaderLinks.connectLowEnergy(controller, device, wait[1], null);
                } else {
                    // Clears the shadow device so the new joinReader socket is the one connectBT
                    // opens.
                    ShadowBluetoothDevice.reset();
                    joinReader(wait[1]);
                    controller.connectBT(device);
                }
                assertEquals(device, await("onBTConnected")[0]);
                controller.getDeviceInfo();
                assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
            }
        }
    }

    @Test
    public void usbCarriesDeviceInfoAndASwipe() throws Exception {
        controller = BBDeviceController.getInstance(app, listener());
        // ReaderLinks.attachUsb sets up a USB device for startUsb, and joinUsb puts a reader on
        // bluetoothController2 after onUsbConnected.
        ReaderLinks.attachUsb(app);
        controller.startUsb();
        await("onUsbConnected");
        reader = ReaderLinks.joinUsb(BBDeviceController.bluetoothController2);
        controller.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
        reader.presentCard(strings("entry", "swipe", "pan", "5413330089010012", "expiry", "2712", "name", "ROE/JANE"));
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE));
        Object[] result = await("onReturnCheckCardResult");
        assertEquals(BBDeviceController.CheckCardResult.MSR, result[0]);
        // The masked PAN keeps the first six and last four digits: 5413330089010012 gives
        // 541333XXXXXX0012.
        assertEquals("541333XXXXXX0012", ((Hashtable<?, ?>) result[1]).get("maskedPAN"));
        controller.stopUsb();
    }

    @Test
    public void deviceInfoAndSession() throws Exception {
        connect();
        controller.getDeviceInfo();
        assertEquals("4454000123", ((Hashtable<?, ?>) await("onReturnDeviceInfo")[0]).get("serialNumber"));
        controller.initSession("VENDOR-TOKEN-1");
        await("onSessionInitialized");
        // An empty token is refused with CMD_NOT_AVAILABLE.
        controller.initSession("");
        assertEquals(BBDeviceController.Error.CMD_NOT_AVAILABLE, await("onError")[0]);
    }

    @Test
    public void checkCardSwipeCancelAndBadMode() throws Exception {
        connect();
        reader.presentCard(strings("entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN"));
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.SWIPE));
        assertEquals(BBDeviceController.CheckCardMode.SWIPE, await("onWaitingForCard")[0]);
        Object[] result = await("onReturnCheckCardResult");
        assertEquals(BBDeviceController.CheckCardResult.MSR, result[0]);
        assertEquals("476173XXXXXX0119", ((Hashtable<?, ?>) result[1]).get("maskedPAN"));
        assertEquals("DOE/JOHN", ((Hashtable<?, ?>) result[1]).get("cardholderName"));
        // With no card presented, the INSERT check waits until cancelCheckCard; the string
        // "TAP_TWICE" in place of a CheckCardMode gives INPUT_INVALID.
        reader.presentCard(null);
        controller.checkCard(table("checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        await("onWaitingForCard");
        controller.cancelCheckCard();
        assertEquals(true, await("onReturnCancelCheckCardResult")[0]);
        controller.checkCard(table("checkCardMode", "TAP_TWICE"));
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
    }

    @Test
    public void emvSaleSelectsTheAppAndCarriesTheAmount() throws Exception {
        connect();
        reader.presentCard(strings("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "pin", "1234",
                "apps", "A0000000031010:VISA CREDIT,A0000000032010:VISA ELECTRON"));
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        // Two applications are offered, and the listener picks index 1, whose AID must come back
        // as tag 4F.
        assertEquals(2, ((List<?>) await("onRequestSelectApplication")[0]).size());
        assertEquals(true, await("onReturnAmountConfirmResult")[0]);
        assertEquals(BBDeviceController.PinEntrySource.PHONE, await("onRequestPinEntry")[0]);
        String online = (String) await("onRequestOnlineProcess")[0];
        Hashtable<String, String> tags = BBDeviceController.decodeTlv(online);
        // 12.50 reaches 9F02 as "000000001250", twelve digits holding the amount in hundredths.
        assertEquals("000000001250", tags.get("9F02"));
        assertEquals("A0000000032010", tags.get("4F"));
        assertTrue(tags.containsKey("99"));
        // The batch data's 8A holds "3030", the value from the listener's online result
        // "8A023030".
        assertEquals("3030", BBDeviceController.decodeTlv((String) await("onReturnBatchData")[0]).get("8A"));
        assertEquals(BBDeviceController.TransactionResult.APPROVED, await("onReturnTransactionResult")[0]);
        // A plain string in place of an EmvOption gives INPUT_INVALID.
        controller.startEmv(table("emvOption", "LATER"));
        assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
    }

    @Test
    public void yenSaleAsksForTheTerminalTime() throws Exception {
        connect();
        // The listener reads `amount` when the reader asks, so changing it before startEmv sends
        // 1500 in currency 392.
        amount = new String[] {"1500", "392"};
        reader.presentCard(strings("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "cvm", "signature"));
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT));
        await("onRequestTerminalTime");
        Hashtable<String, String> tags = BBDeviceController.decodeTlv((String) await("onRequestOnlineProcess")[0]);
        // yen has no decimals
        assertEquals("000000001500", tags.get("9F02"));
        // The terminal time "260101120000" splits into 9A, its first six digits, and 9F21, its
        // last six.
        assertEquals("260101", tags.get("9A"));
        assertEquals("120000", tags.get("9F21"));
        assertEquals(BBDeviceController.TransactionResult.APPROVED, await("onReturnTransactionResult")[0]);
    }

    @Test
    public void cardDeclineAfterApprovalGivesReversalData() throws Exception {
        connect();
        // cardDecline has the card decline after the online approval: the SDK reports reversal
        // data carrying 8A "3030" and then DECLINED.
        reader.presentCard(strings("entry", "insert", "pan", "4761739001010119", "expiry", "2512", "cvm", "signature", "cardDecline", "true"));
        controller.startEmv(table("emvOption", BBDeviceController.EmvOption.START, "checkCardMode", BBDeviceController.CheckCardMode.INSERT,
                "terminalTime", "260101120000"));
        await("onRequestOnlineProcess");
        assertEquals("3030", BBDeviceController.decodeTlv((String) await("onReturnReversalData")[0]).get("8A"));
        assertEquals(BBDeviceController.TransactionResult.DECLINED, await("onReturnTransactionResult")[0]);
    }

    @Test
    public void pinAndPhoneEntry() throws Exception {
        connect();
        reader.presentCard(strings("entry", "insert", "pan", "4761739001010119", "pin", "4321", "phone", "85291234567"));
        // The reader returns the card's PIN 4321 as entered. encryptPin with the same digits and
        // PAN must give the same epb.
        controller.startPinEntry(table("pan", "4761739001010119"));
        Object[] pin = await("onReturnPinEntryResult");
        assertEquals(BBDeviceController.PinEntryResult.ENTERED, pin[0]);
        controller.encryptPin(table("pin", "4321", "pan", "4761739001010119"));
        Object[] encrypted = await("onReturnEncryptPinResult");
        // the same digits and PAN give the same PIN block from the keypad and from encryptPin
        assertEquals(((Hashtable<?, ?>) pin[1]).get("epb"), ((Hashtable<?, ?>) encrypted[1]).get("epb"));
        controller.startGetPhoneNumber();
        assertEquals("85291234567", await("onReturnPhoneNumber")[1]);
    }

    @Test
    public void promptAndAccountSelectionReachTheirOwnCallbacks() throws Exception {
        connect();
        // This table carries the amount and account the reader gives to the prompt,
        // account-selection and amount-input calls.
        reader.presentCard(strings("amount", "15.75", "account", "2"));
        controller.displayPrompt(table("option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS, "displayText", "Tip?"));
        assertEquals(BBDeviceController.DisplayPromptResult.CONFIRM_BUTTON_PRESSED, await("onReturnDisplayPromptResult")[0]);
        controller.enableAccountSelection(table("timeout", 10));
        assertEquals(true, await("onReturnEnableAccountSelectionResult")[0]);
        // The chosen account arrives as the callback's second argument.
        assertEquals(2, await("onReturnAccountSelectionResult")[1]);
        controller.enableInputAmount(table("amountInputType", BBDeviceController.AmountInputType.AMOUNT_ONLY, "currencyCode", "840"));
        assertEquals(true, await("onReturnEnableInputAmountResult")[0]);
        assertEquals("15.75", ((Hashtable<?, ?>) await("onReturnAmount")[0]).get("amount"));
    }

    @Test
    public void printAsksForEachReceipt() throws Exception {
        connect();
        controller.startPrint(2, 30);
        // startPrint(2, 30) asks for two receipts, with indices 0 and 1, before SUCCESS.
        assertEquals(0, await("onRequestPrintData")[0]);
        assertEquals(1, await("onRequestPrintData")[0]);
        assertEquals(BBDeviceController.PrintResult.SUCCESS, await("onReturnPrintResult")[0]);
    }

    @Test
    public void settingsAreKeptByTheReader() throws Exception {
        connect();
        controller.updateTerminalSetting("5F2A020978");
        assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("5F2A");
        // The read-back result must contain the stored tag, length and value unchanged.
        assertTrue(String.valueOf(await("onReturnReadTerminalSettingResult")[0]).contains("5F2A020978"));
        controller.updateTerminalSetting("9F0206000000000100");
        // Writing 9F02 is refused with TAG_NOT_ALLOWED_TO_ACCESS.
        assertEquals(BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, await("onReturnUpdateTerminalSettingResult")[0]);
        // An AID stored at index 3 is read back by that index with its appVersion.
        controller.updateAID(strings("index", "3", "aid", "A0000000651010", "appVersion", "0200"));
        await("onReturnUpdateAIDResult");
        controller.readAID("3");
        Hashtable<?, ?> aid = (Hashtable<?, ?>) await("onReturnReadAIDResult")[0];
        assertEquals("A0000000651010", aid.get("aid"));
        assertEquals("0200", aid.get("appVersion"));
        controller.updateGprsSettings(strings("apn", "internet"));
        assertEquals(true, await("onReturnUpdateGprsSettingsResult")[0]);
        controller.readGprsSettings();
        assertEquals("internet", ((Hashtable<?, ?>) await("onReturnReadGprsSettingsResult")[1]).get("apn"));
    }

    @Test
    public void capkDetailUpdateFindAndRemove() throws Exception {
        connect();
        controller.getCAPKDetail("00");
        // The key held at location "00" comes back as a CAPK with a 40-character checksum.
        CAPK held = (CAPK) await("onReturnCAPKDetail")[0];
        assertEquals("A000000003", held.rid);
        assertEquals("92", held.index);
        assertEquals("03", held.exponent);
        assertEquals(40, held.checksum.length());
        CAPK capk = new CAPK();
        capk.location = "01";
        capk.rid = "A000000004";
        capk.index = "05";
        capk.exponent = "03";
        capk.size = "0008";
        capk.modulus = "C1D2E3F405162738";
        capk.checksum = "";
        controller.updateCAPK(capk);
        assertEquals(true, await("onReturnUpdateCAPKResult")[0]);
        controller.findCAPKLocation(strings("rid", "A000000004", "index", "05"));
        assertEquals("01", await("onReturnCAPKLocation")[0]);
        controller.removeCAPK(strings("rid", "A000000004", "index", "05"));
        assertEquals(true, await("onReturnRemoveCAPKResult")[0]);
        // After removal, the same rid and index are found at location "".
        controller.findCAPKLocation(strings("rid", "A000000004", "index", "05"));
        assertEquals("", await("onReturnCAPKLocation")[0]);
    }

    @Test
    public void sessionKeyCheckValueAndEncryptionModes() throws Exception {
        connect();
        // With this key and check value, the injection reports false.
        controller.injectSessionKey(strings("index", "1", "encSK", "00112233445566778899AABBCCDDEEFF", "kcv", "000000"));
        assertEquals(false, await("onReturnInjectSessionKeyResult")[0]);
        controller.encryptDataWithSettings(table("data", "0011223344556677", "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_ECB,
                "encryptionKeySource", BBDeviceController.EncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER,
                "encryptionPaddingMethod", BBDeviceController.EncryptionPaddingMethod.ZERO_PADDING,
                "keyUsage", BBDeviceController.EncryptionKeyUsage.TEK));
        Object[] encrypted = await("onReturnEncryptDataResult");
        assertEquals(true, encrypted[0]);
        // Eight data bytes under TDES ECB with zero padding give eight encrypted bytes, that is 16
        // hex characters.
        assertEquals(16, String.valueOf(((Hashtable<?, ?>) encrypted[1]).get("encData")).length());
        // two equal blocks in CBC encrypt to two different ones
        controller.encryptDataWithSettings(table("data", "00112233445566770011223344556677", "encryptionMethod", BBDeviceController.EncryptionMethod.TDES_CBC,
                "encryptionKeySource", BBDeviceController.EncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER,
                "encryptionPaddingMethod", BBDeviceController.EncryptionPaddingMethod.ZERO_PADDING,
                "keyUsage", BBDeviceController.EncryptionKeyUsage.TEK));
        String cbc = String.valueOf(((Hashtable<?, ?>) await("onReturnEncryptDataResult")[1]).get("encData"));
        // 32 hex characters is two blocks, and the two halves must differ.
        assertTrue(cbc, cbc.length() == 32 && !cbc.substring(0, 16).equals(cbc.substring(16)));
    }

    @Test
    public void iccApduAndNfc() throws Exception {
        connect();
        reader.presentCard(strings("entry", "tap", "pan", "4761739001010119", "ndef", "D1010A55036578616D706C65"));
        // An empty options table powers on the presented tap card; the SELECT reply must end in
        // status 9000.
        controller.powerOnIcc(table());
        assertEquals(true, await("onReturnPowerOnIccResult")[0]);
        controller.sendApdu(table("apdu", "00A4040007A0000000031010", "apduLength", 12));
        assertTrue(String.valueOf(((Hashtable<?, ?>) await("onReturnApduResult")[1]).get("apdu")).endsWith("9000"));
        controller.startNfcDetection(table("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST));
        Object[] nfc = await("onReturnNfcDetectCardResult");
        assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, nfc[0]);
        // NFC detection must return the card's NDEF hex unchanged.
        assertEquals("D1010A55036578616D706C65", ((Hashtable<?, ?>) nfc[1]).get("ndefRecord"));
    }

    @Test
    public void vasDetectionReturnsTheMerchantPass() throws Exception {
        connect();
        reader.presentCard(strings("entry", "tap", "pan", "4761739001010119", "vas", "4D45524348414E54"));
        controller.startNfcDetection(table("vasTerminalMode", BBDeviceController.VASTerminalMode.VAS));
        Object[] vas = await("onReturnVasResult");
        assertEquals(BBDeviceController.VASResult.SUCCESS, vas[0]);
        // The pass hex given to the card comes back unchanged as "vas".
        assertEquals("4D45524348414E54", ((Hashtable<?, ?>) vas[1]).get("vas"));
    }

    /**
     * The same calls over Bluetooth LE and over the audio jack (SDK mode: the reader behind its audio
     * modem): each answers with its own callback and the reader's values, and with nothing else.
     */
    @Test
    public void eachCallAnswersWithItsOwnCallbackOverLowEnergyAndTheJack() throws Exception {
        // Permissions and the LE feature for both passes: LE first, then the jack, each with its
        // own reader.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = BBDeviceController.getInstance(app, listener());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:58");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        reader = ReaderLinks.connectLowEnergy(controller, device);
        await("onBTConnected");
        for (boolean jack : new boolean[] {false, true}) {
            if (jack) {
                controller.disconnectBT();
                await("onBTDisconnected");
                reader.stop();
                // Switching to the jack: the LE link is ended and its reader stopped before
                // ReaderLinks.joinJack puts a reader behind the audio modem.
                reader = ReaderLinks.joinJack();
                controller.startAudio();
                // the jack's plug broadcast is sticky, as on a device: the link's receiver registered later hears it too
                app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
                await("onAudioDevicePlugged");
                // the jack's receiver skips its first 0.6 s of recording
                Thread.sleep(800);
            }
            reader.presentCard(strings("entry", "swipe", "pan", "4761739001010119", "expiry", "2512", "name", "DOE/JOHN"));
            controller.getEmvCardNumber();
            Object[] number = await("onReturnEmvCardNumber");
            assertEquals(true, number[0]);
            assertEquals("476173XXXXXX0119", number[1]);
            controller.getEmvReportList();
            assertEquals("0", ((Hashtable<?, ?>) await("onReturnEmvReportList")[0]).get("count"));
            controller.getEmvReport("0");
            assertEquals("", await("onReturnEmvReport")[0]);
            // no amount is pending: the reader confirms none and ends no sale
            controller.cancelSetAmount();
            assertEquals(false, await("onReturnAmountConfirmResult")[0]);
            controller.isDeviceHere();
            assertEquals(true, await("onDeviceHere")[0]);
            controller.startSwipe();
            assertEquals(BBDeviceController.CheckCardMode.SWIPE, await("onWaitingForCard")[0]);
            Object[] swipe = await("onReturnCheckCardResult");
            assertEquals(BBDeviceController.CheckCardResult.MSR, swipe[0]);
            assertEquals("DOE/JOHN", ((Hashtable<?, ?>) swipe[1]).get("cardholderName"));
            // internalFunction4 is answered by onReturnCancelCheckCardResult with true.
            controller.internalFunction4();
            assertEquals(true, await("onReturnCancelCheckCardResult")[0]);
            reader.presentCard(strings("entry", "tap", "pan", "4761739001010119", "vas", "4D45524348414E54"));
            controller.startNfcDetection(table("vasTerminalMode", BBDeviceController.VASTerminalMode.VAS));
            Object[] vas = await("onReturnVasResult");
            assertEquals(BBDeviceController.VASResult.SUCCESS, vas[0]);
            assertEquals("4D45524348414E54", ((Hashtable<?, ?>) vas[1]).get("vas"));
            // VAS detection also produces a card-detected result after the VAS result.
            assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, await("onReturnNfcDetectCardResult")[0]);
            // Half a second and an idle let late callbacks arrive. Since await removed every
            // expected one, any onReturn or onError still in heard is an extra answer.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : heard) {
                assertTrue(call[0] + " heard " + (jack ? "over the jack" : "over LE"), !call[0].toString().startsWith("onReturn") && !call[0].equals("onError"));
            }
        }
        // Ends the jack link that the second pass started.
        controller.stopAudio();
    }

    @Test
    public void tlvDecodesWhatItEncodes() {
        // BER-TLV: tag 5F2A, length 02, value 0840; then tag 9F02, length 06, value 000000001250.
        // Encoding the decoded table and decoding it again must keep 9F02.
        Hashtable<String, String> tags = BBDeviceController.decodeTlv("5F2A0208409F0206000000001250");
        assertEquals("0840", tags.get("5F2A"));
        assertEquals("000000001250", BBDeviceController.decodeTlv(BBDeviceController.encodeTlv(tags)).get("9F02"));
    }
}
