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
        fromSdk = shadow.getOutputStreamSink();
        toSdk = shadow.getInputStreamFeeder();
        controller.internalFunction1(device, socket);
    }

    @After
    public void tearDown() {
        controller.releaseBBDeviceController();
    }

    private byte[] read(int count) throws Exception {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) fromSdk.read();
        }
        return bytes;
    }

    private void await(String call) throws Exception {
        for (int i = 0; i < 200 && !calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(call + " in " + calls, calls.contains(call));
    }

    private void answerInit() throws Exception {
        assertEquals("5507003F0000000101B8", HexUtil.toHexString(read(10)));
        toSdk.write(new byte[] {0x55, 0x01, 0x3F, 0x55 ^ 0x01 ^ 0x3F});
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
        byte[] frame = {(byte) 0xAA, 0x42, 0x00, 0x00, 0x02, 0x01, (byte) 0xCC, (byte) 0xAA, (byte) (0x42 ^ 0x02 ^ 0x01 ^ 0xAA), (byte) 0xBB};
        assertTrue(controller.sendCommand(packet));
        assertEquals(HexUtil.toHexString(frame), HexUtil.toHexString(read(frame.length)));
        for (int retry = 0; retry < 4; retry++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            assertEquals(HexUtil.toHexString(frame), HexUtil.toHexString(read(frame.length)));
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        await("onError TIMEOUT");
    }
}
