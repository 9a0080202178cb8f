package com.bbpos.bbdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.AudioJackReader;
import standin.CardReaderStandIn;

/**
 * Joins the reader stand-in to the Bluetooth LE and USB links that the SDK itself opens under
 * Robolectric, as the platform would carry the reader's bytes; shared by the tests and the examples.
 */
public final class ReaderLinks {
    private ReaderLinks() {
    }

    /**
     * The reader advertises its name to the LE scan the SDK has started: the platform hands the
     * result to the scan's callback (Robolectric's own delivery skips a scan with an empty filter
     * list, which on a device takes every result).
     */
    static void advertise(BluetoothDevice device, String name) throws InterruptedException {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (int i = 0; i < 300 && scanner.getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advert = new byte[text.length + 2];
        advert[0] = (byte) (text.length + 1);
        advert[1] = 0x09; // complete local name
        System.arraycopy(text, 0, advert, 2, text.length);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0));
        }
    }

    /**
     * Connects the LE device and joins the stand-in to its GATT: what the SDK writes to the tx
     * characteristic goes to the reader, whose answers come back as notifications of the rx
     * characteristic through the SDK's own GATT callback.
     */
    static CardReaderStandIn connectLowEnergy(BBDeviceController controller, BluetoothDevice device) throws IOException {
        return connectLowEnergy(controller, device, 0, null);
    }

    /**
     * As above, with a reader that waits firstAnswerDelay ms before it reads the SDK's first frame,
     * and whileConnecting (if any) run between the connect and the GATT's connected report.
     */
    static CardReaderStandIn connectLowEnergy(BBDeviceController controller, BluetoothDevice device, long firstAnswerDelay,
            Runnable whileConnecting) throws IOException {
        PipedInputStream fromSdk = new PipedInputStream(4096);
        final PipedOutputStream sdkWrites = new PipedOutputStream(fromSdk);
        BluetoothGattService service = new BluetoothGattService(BluetoothManager.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BluetoothManager.characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                try {
                    sdkWrites.write(value);
                    sdkWrites.flush();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return super.setValue(value);
            }
        };
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BluetoothManager.notifyCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(BluetoothManager.clientConfigDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        controller.connectBT(device);
        final BluetoothGatt gatt = BBDeviceController.bluetoothController.bluetoothGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        CardReaderStandIn reader = new CardReaderStandIn(slow(fromSdk, firstAnswerDelay), new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                rx.setValue(Arrays.copyOfRange(b, off, off + len));
                shadowGatt.getGattCallback().onCharacteristicChanged(gatt, rx);
            }
        });
        reader.start();
        shadowGatt.addDiscoverableService(service);
        if (whileConnecting != null) {
            whileConnecting.run();
        }
        shadowGatt.notifyConnection(device.getAddress());
        return reader;
    }

    /** The SDK's bytes as a reader slow to answer takes them: its first read waits delay ms. */
    static InputStream slow(InputStream fromSdk, final long delay) {
        return new FilterInputStream(fromSdk) {
            private boolean waited = delay <= 0;

            @Override
            public int read() throws IOException {
                if (!waited) {
                    waited = true;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return super.read();
            }
        };
    }

    /**
     * A new reader behind its audio modem on the jack: it hears what AudioTrack plays and speaks
     * through AudioRecord.
     */
    public static CardReaderStandIn joinJack() {
        CardReaderStandIn reader = new CardReaderStandIn(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        AudioJackReader jack = new AudioJackReader(reader);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> jack.played(data));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return jack.read(buffer, offset, size);
            }
        });
        return reader;
    }

    /**
     * Attaches a reader on USB: a vendor interface with a bulk in and a bulk out endpoint.
     * Robolectric's UsbRequest completes only with a full buffer, so this reader sends one-byte
     * packets.
     */
    public static void attachUsb(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbInterface bulk = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {bulk});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2bd6, 0x0001, 0, 0, 0, "reader", "card reader", "1.0",
                new UsbConfiguration[] {configuration}, "5012", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "5012";
                    }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * The stand-in on the USB connection that the given bridge's link opened: it reads what the
     * link sends to the out endpoint and answers into the in endpoint.
     */
    public static CardReaderStandIn joinUsb(com.bbpos.bbdevice001.DeviceBridge bridge) throws ReflectiveOperationException {
        java.lang.reflect.Field link = com.bbpos.bbdevice001.DeviceBridge.class.getDeclaredField("usbLink");
        link.setAccessible(true);
        Object usbLink = link.get(bridge);
        java.lang.reflect.Field opened = usbLink.getClass().getDeclaredField("connection");
        opened.setAccessible(true);
        final ShadowUsbDeviceConnection usb = shadowOf((UsbDeviceConnection) opened.get(usbLink));
        CardReaderStandIn reader = new CardReaderStandIn(usb.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                usb.writeIncomingData(new byte[] {(byte) b});
            }

            @Override
            public void write(byte[] b, int off, int len) {
                usb.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
        reader.start();
        return reader;
    }
}
