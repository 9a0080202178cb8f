/*
 * Runs one blocking accept on a Bluetooth server socket in its own thread and passes any returned
 * socket to the manager's onSocketConnected. When accept throws, the manager is reset to a no-link
 * state and FAIL_TO_START_BT is reported, unless cancel has flagged the thread first.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Waits for one incoming connection on the given server socket and hands it to onSocketConnected.
 */
final class AcceptThread extends Thread {
    private BluetoothManager bluetoothManager;
    private final BluetoothServerSocket serverSocket;
    /**
     * Set by cancel from another thread and read only when accept throws, so that a deliberate
     * shutdown is not reported as a failure.
     */
    boolean cancelled;

    AcceptThread(BluetoothManager bluetoothManager, BluetoothServerSocket serverSocket) {
        this.bluetoothManager = bluetoothManager;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void run() {
        try {
            BluetoothSocket socket = null;
            // A null socket ends the thread with no callback and no error report.
            if((socket = this.serverSocket.accept()) == null) {
                return;
            } else {
                this.bluetoothManager.onSocketConnected(socket);
            }
        } catch (IOException e) {
            if (!this.cancelled) {
                BBDeviceController controller = this.bluetoothManager.controller;
                controller.setLinkType(BBDeviceController.ConnectionType.NONE);
                this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
                this.bluetoothManager.connectedDevice = null;
                this.bluetoothManager.controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                synchronized (BluetoothManager.connectLock) {
                    this.bluetoothManager.connectThread = null;
                }
            }
        }
    }

    /**
     * Only sets the flag. Accept is not interrupted, so the flag matters only if accept later
     * throws, and a socket accepted afterwards is still handed on.
     */
    static void cancel(AcceptThread acceptThread) {
        acceptThread.cancelled = true;
    }
}
