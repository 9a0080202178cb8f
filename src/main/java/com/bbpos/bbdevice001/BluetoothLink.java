package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * The Bluetooth side of the bridge: discovery (classic and LE), the classic socket connect, and
 * the hand-over of a connected GATT to the bridge's session.
 */
final class BluetoothLink {

    /** How long an LE scan runs before it is stopped (ms). */
    private static final long LE_SCAN_PERIOD = 10000;
    private final Context context;
    private final DeviceBridge controller;
    private final BluetoothAdapter adapter;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            controller.notifyStopped();
        }
    };

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // the devices found are shown by the system picker of the app; the scan only wakes them
        }
    };

    BluetoothLink(Context context, DeviceBridge controller) {
        this.context = context.getApplicationContext();
        this.controller = controller;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Classic discovery; its end reaches the listener as a stopped scan.
     */
    void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            controller.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, "");
            return;
        }
        context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        adapter.startDiscovery();
    }

    /**
     * An LE scan of LE_SCAN_PERIOD; its end reaches the listener as a stopped scan.
     */
    void startLeScan() {
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            controller.notifyErrorCode(ErrorCode.BTV4_NOT_SUPPORTED, "");
            return;
        }
        scanner.startScan(leCallback);
        controller.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(leCallback);
                controller.notifyStopped();
            }
        }, LE_SCAN_PERIOD);
    }

    /**
     * Connects the socket off the caller's thread, then starts the session on it. A failed
     * connect is reported as FAIL_TO_START_BTV2.
     */
    void connectClassic(final BluetoothDevice device, final BluetoothSocket socket) {
        CommandRouter.waiting = true;
        Thread connector = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.cancelDiscovery();
                    }
                    if (!socket.isConnected()) {
                        socket.connect();
                    }
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    CommandRouter.waiting = false;
                    controller.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, e.getMessage());
                    return;
                }
                controller.startBluetoothClassicSession(socket, true);
                controller.onBluetoothConnected(device);
            }
        }, "BluetoothLink");
        connector.start();
    }

    /**
     * The GATT is connected by the caller; the session writes the characteristic and reads the
     * piped stream.
     */
    void connectLe(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic, PipedInputStream input, Object applicationContext) {
        controller.startBluetoothLeSession(gatt, writeCharacteristic, input, false, applicationContext);
        controller.onBluetoothLeConnected(gatt.getDevice());
    }
}
