/*
 * Drives BBDeviceController's classic Bluetooth link with the test playing the reader. setUp hands
 * a Robolectric RFCOMM socket to internalFunction1. `fromSdk` yields what the SDK writes and
 * `toSdk` feeds what it reads. answerInit reads the SDK's fixed ten-byte opening frame and
 * replies, after which onBTConnected is heard. The tests then either disconnect, or send a packet
 * that goes unanswered and check it is written five times, one looper second apart, before
 * TIMEOUT. Callbacks are kept as "name firstArg" strings, and await matches them exactly.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The classic Bluetooth link as BBDeviceController drives it, with the test playing the reader. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    /**
     * Each entry is the method name alone, or the name, a space and the first argument's toString.
     * For example "onBTConnected " + device must match the device's toString exactly.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private BBDeviceController controller;
    private BluetoothDevice device;
    private InputStream fromSdk;
    private OutputStream toSdk;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BBDeviceController.BBDeviceControllerListener listener = (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class},
                (proxy, method, args) -> {
                    // Object's methods are answered here, with a constant hashCode of 1, so the
                    // SDK can store and compare the listener.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "listener";
                    }
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                });
        controller = BBDeviceController.getInstance(app, listener);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // Named from the reader's side: the socket's output sink holds what the SDK wrote, and its
        // input feeder is what the SDK will read.
        fromSdk = shadow.getOutputStreamSink();
        toSdk = shadow.getInputStreamFeeder();
        // Once the socket is handed over, the SDK's opening frame shows up on fromSdk.
        controller.internalFunction1(device, socket);
    }

    /**
     * The controller is static and outlives the test, and so do the link's reader and its init
     * watcher (five seconds): both end here, and the link type goes back to NONE.
     */
    @After
    public void tearDown() throws Exception {
        // Closing the feeder ends the SDK's reads. Threads are then found by class, or by an
        // InitTimeoutRunnable frame on their stack, and interrupted up to 100 times with 20 ms
        // joins, about two seconds each.
        toSdk.close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BluetoothManager.ReceiveThread
                    || Arrays.toString(thread.getStackTrace()).contains(InitTimeoutRunnable.class.getName())) {
                for (int i = 0; i < 100 && thread.isAlive(); i++) {
                    thread.interrupt();
                    thread.join(20);
                }
            }
        }
        controller.releaseBBDeviceController();
    }

    /** The next count bytes the SDK wrote to the reader; fails after two seconds without them. */
    private byte[] read(int count) throws Exception {
        byte[] bytes = new byte[count];
        // One two-second deadline covers all count bytes, not each byte. The looper is idled
        // before failing so any pending callbacks show up in the message.
        long end = System.currentTimeMillis() + 2000;
        for (int i = 0; i < count; i++) {
            while (fromSdk.available() == 0) {
                if (System.currentTimeMillis() > end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    throw new AssertionError("SDK wrote " + i + " of " + count + " bytes; heard " + calls);
                }
                Thread.sleep(5);
            }
            bytes[i] = (byte) fromSdk.read();
        }
        return bytes;
    }

    private void await(String call) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper between 10 ms sleeps for up to five seconds. The final assert then
        // reports every call heard.
        while (!calls.contains(call) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(call + " in " + calls, calls.contains(call));
    }

    /** Flushed, so the SDK's reader sees the reply now and not at its next one-second poll of the pipe. */
    private void answerInit() throws Exception {
        assertEquals("5507003F0000000101B8", HexUtil.toHexString(read(10)));
        // The last byte is the XOR of the first three: 0x55 ^ 0x01 ^ 0x3F = 0x6B.
        toSdk.write(new byte[] {0x55, 0x01, 0x3F, 0x55 ^ 0x01 ^ 0x3F});
        toSdk.flush();
        await("onBTConnected " + device);
    }

    @Test
    public void connectsAfterInitReplyAndDisconnects() throws Exception {
        answerInit();
        controller.disconnectBT();
        await("onBTDisconnected");
    }

    @Test
    public void unansweredPacketIsSentFiveTimesThenTimesOut() throws Exception {
        answerInit();
        DataPacket packet = new DataPacket((byte) 0x42, new byte[] {1, (byte) 0xAA});
        // The byte before the closing BB is 0x42 ^ 0x02 ^ 0x01 ^ 0xAA = 0xEB.
        byte[] frame = {(byte) 0xAA, 0x42, 0x00, 0x00, 0x02, 0x01, (byte) 0xCC, (byte) 0xAA, (byte) (0x42 ^ 0x02 ^ 0x01 ^ 0xAA), (byte) 0xBB};
        // sendCommand returns true once the packet is accepted; no reply is ever fed back.
        assertTrue(controller.sendCommand(packet));
        assertEquals(HexUtil.toHexString(frame), HexUtil.toHexString(read(frame.length)));
        for (int retry = 0; retry < 4; retry++) {
            // Each one-second advance of the main looper triggers one resend, four in all, so the
            // frame is written five times.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            assertEquals(HexUtil.toHexString(frame), HexUtil.toHexString(read(frame.length)));
        }
        // One more second after the fifth write ends the retries with TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        await("onError TIMEOUT");
    }
}
