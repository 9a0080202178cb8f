/*
 * Tests DeviceBridge over a classic Bluetooth stream pair with the test itself playing the reader.
 * It reads the raw packets the bridge writes, checks their command code, and writes framed answers
 * built with CommandRouter.frame into the bridge's input pipe. The recording listener flattens
 * each callback into {name, arg0, arg1, ...}, so await(...)[1] is the callback's first argument.
 * connect runs before every test and stop after it, so each test starts on a fresh connected
 * bridge.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.bbdevice001.DeviceBridge.CheckCardModeInput;
import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;
import com.bbpos.bbdevice001.DeviceBridge.ReceiptType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceBridge over a classic Bluetooth stream pair, with the test playing the reader. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBridgeTest {

    private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();
    private DeviceBridge bridge;
    private InputStream fromBridge;
    private PipedOutputStream toBridge;

    @Before
    public void connect() throws IOException {
        DeviceListener listener = (DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
                new Class<?>[] {DeviceListener.class}, (proxy, method, args) -> {
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    // Name first, then the callback arguments; a callback with no arguments gives
                    // a one-element entry.
                    Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                    event[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, event, 1, args.length);
                    }
                    events.add(event);
                    return null;
                });
        bridge = new DeviceBridge(RuntimeEnvironment.getApplication(), listener);
        PipedOutputStream bridgeOut = new PipedOutputStream();
        // A PipedInputStream built without a size buffers 1024 bytes, so the test reads each
        // command before the bridge writes much more.
        fromBridge = new PipedInputStream(bridgeOut);
        toBridge = new PipedOutputStream();
        bridge.connectBluetooth2(new PipedInputStream(toBridge), bridgeOut);
        await("onBluetoothConnected");
    }

    @After
    public void close() {
        bridge.stop();
    }

    /** The reader's side: one packet (cmd, status, length, data, XOR) between AA and BB. */
    private byte[] readCommand() throws IOException {
        // Fails at once unless the packet opens with 0xAA.
        assertEquals(0xAA, fromBridge.read());
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int b;
        while ((b = fromBridge.read()) != 0xBB) {
            // 0xCC escapes the next byte, which is kept as data; so CC BB adds a data byte BB
            // instead of ending the packet.
            packet.write(b == 0xCC ? fromBridge.read() : b);
        }
        // The result has no AA or BB markers but still ends with the XOR byte.
        return packet.toByteArray();
    }

    private void answer(int code, String text) throws IOException {
        // Status byte 0, with the text as UTF-8 data.
        toBridge.write(CommandRouter.frame((byte) code, (byte) 0, text.getBytes(StandardCharsets.UTF_8)));
        toBridge.flush();
    }

    private Object[] await(String name) {
        // 300 rounds of at least 10 ms each give a callback about three seconds to arrive.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    events.remove(event);
                    return event;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name + " not called; got " + events.size() + " other events");
    }

    @Test
    public void deviceInfoAnswerReachesListener() throws IOException {
        bridge.getDeviceInfo();
        assertEquals(0x08, readCommand()[0]);
        // The answer is newline-separated key=value lines, which reach the listener as a
        // Hashtable.
        answer(0x08, "serialNumber=5012\nfirmwareVersion=1.2\n");
        Hashtable<?, ?> info = (Hashtable<?, ?>) await("onReturnDeviceInfo")[1];
        assertEquals("5012", info.get("serialNumber"));
        assertEquals("1.2", info.get("firmwareVersion"));
    }

    @Test
    public void checkCardWaitsThenReportsTheCard() throws IOException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("checkCardMode", CheckCardModeInput.INSERT);
        bridge.checkCard(params);
        byte[] command = readCommand();
        assertEquals(0x7A, command[0]);
        // Data starts at index 4 and stops one byte before the end, which skips the four header
        // bytes and the trailing XOR byte.
        assertTrue(new String(command, 4, command.length - 5, StandardCharsets.UTF_8).contains("checkCardMode=INSERT"));
        // An empty answer only reports that the reader is waiting; the result comes in a second
        // answer on the same command code.
        answer(0x7A, "");
        assertEquals(CheckCardModeInput.INSERT, await("onWaitingForCard")[1]);
        answer(0x7A, "checkCardResult=INSERTED_CARD\n");
        assertEquals(ReceiptType.INSERTED_CARD, await("onReturnCheckCardResult")[1]);
    }

    @Test
    public void secondCommandWhilePendingIsBusy() throws IOException {
        bridge.getDeviceInfo();
        // Sent before the first command is answered, so it is refused with DEVICE_BUSY.
        bridge.getEmvCardData();
        Object[] error = await("onError");
        assertEquals(ErrorCode.DEVICE_BUSY, error[1]);
        // The refused command sends nothing; the first packet out is still device info.
        assertEquals(0x08, readCommand()[0]);
    }

    @Test
    public void corruptedAnswerIsCrcError() throws IOException {
        bridge.getDeviceInfo();
        readCommand();
        byte[] frame = CommandRouter.frame((byte) 0x08, (byte) 0, "a=1".getBytes(StandardCharsets.UTF_8));
        // Flips the low bit of the byte just before the end marker, so the frame's check no longer
        // matches.
        frame[frame.length - 2] ^= 0x01;
        toBridge.write(frame);
        toBridge.flush();
        assertEquals(ErrorCode.CRC_ERROR, await("onError")[1]);
        // A corrupted frame must produce only the error and never a parsed info callback.
        assertTrue(Arrays.stream(events.toArray()).noneMatch(e -> ((Object[]) e)[0].equals("onReturnDeviceInfo")));
    }

    @Test
    public void tlvRoundTripKeepsLongValues() {
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001000");
        // 130 copies of "AB" make 260 hex digits, or 130 bytes.
        tags.put("DF8250", String.join("", java.util.Collections.nCopies(130, "AB")));
        String tlv = DeviceBridge.encodeHashtable(tags);
        // 9F02 is followed by length 06 because 12 hex digits are six bytes; 130 is over 127, so
        // DF8250 takes the long form 81 82: one length byte follows, and 0x82 is 130.
        assertTrue(tlv.startsWith("9F0206000000001000DF82508182"));
        // Parsing the encoded string must give back the same tags and values.
        assertEquals(tags, DeviceBridge.parseHashtable(tlv));
    }
}
