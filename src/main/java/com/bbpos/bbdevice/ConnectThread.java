package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM serial-port socket to one classic device and hands it to onSocketConnected.
 */
@SuppressLint("MissingPermission")
final class ConnectThread extends Thread {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private final BluetoothManager bluetoothManager;
    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private volatile boolean cancelled;

    ConnectThread(BluetoothManager bluetoothManager, BluetoothDevice device) {
        this.bluetoothManager = bluetoothManager;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            bluetoothManager.cancelDiscovery();
            socket.connect();
        } catch (IOException e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException closeException) {
            }
            // A cancelled attempt fails silently. Otherwise the mode is reset and FAIL_TO_START_BT
            // reported, as for a failed accept.
            if (!cancelled) {
                bluetoothManager.log("[ConnectThread] " + e);
                bluetoothManager.controller.setLinkType(BBDeviceController.ConnectionType.NONE);
                bluetoothManager.setState(0);
                BluetoothManager.connectedDevice = null;
                bluetoothManager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                synchronized (BluetoothManager.connectLock) {
                    bluetoothManager.connectThread = null;
                }
            }
            return;
        }
        if (!cancelled) {
            bluetoothManager.onSocketConnected(socket);
        }
    }

    /**
     * Stops the attempt: its failure is no longer reported and an open socket is closed.
     */
    static void cancel(ConnectThread connectThread) {
        connectThread.cancelled = true;
        try {
            if (connectThread.socket != null) {
                connectThread.socket.close();
            }
        } catch (IOException e) {
        }
    }
}
