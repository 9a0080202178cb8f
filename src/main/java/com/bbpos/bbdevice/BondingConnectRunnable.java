/*
 * Connects to one device. On a fixed list of phones (any Samsung, plus the named models) it first
 * bonds with the device through the hidden createBond method, called by reflection. The bond wait
 * blocks on bondLock until BluetoothEventReceiver sees bonding end and notifies. Then the
 * manager's accept and connect threads are cancelled and dropped, the manager is marked
 * initializing and set to state 4, and a new ConnectThread is started for the device.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;

final class BondingConnectRunnable implements Runnable {
    private BluetoothManager bluetoothManager;
    private final BluetoothDevice device;

    BondingConnectRunnable(BluetoothManager bluetoothManager, BluetoothDevice bluetoothDevice) {
        this.bluetoothManager = bluetoothManager;
        this.device = bluetoothDevice;
    }

    @Override
    public final void run() {
        this.bluetoothManager.log("[connect] [run] is main thread : " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A830") ||
                Build.MODEL.equalsIgnoreCase("7260A") ||
                Build.MODEL.equalsIgnoreCase("HTC T528t") ||
                Build.MODEL.equalsIgnoreCase("RAINBOW_T") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8017") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01")) {
            try {
                int bondState = this.device.getBondState();
                this.bluetoothManager.log("[connect] [run] bondState : " + bondState);
                // A device that is already bonded skips bonding.
                if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDING) {
                    Method createBond = this.device.getClass().getMethod("createBond", new Class[0]);
                    // bondLock is held from createBond through the check. The receiver's notify
                    // needs the lock, so it cannot slip in before wait releases it.
                    synchronized (BluetoothManager.bondLock) {
                        createBond.invoke(this.device, new Object[0]);
                        try {
                            // Waits with no timeout whenever the device is not bonded right after
                            // createBond.
                            if (this.device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                BluetoothManager.bondLock.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // connectedDevice is set before the old threads are cancelled, whether or not bonding
        // succeeded.
        this.bluetoothManager.connectedDevice = this.device;
        // AcceptThread.cancel sets cancelled, so its IOException path reports nothing.
        if (this.bluetoothManager.acceptThread != null) {
            AcceptThread.cancel(this.bluetoothManager.acceptThread);
            this.bluetoothManager.acceptThread = null;
        }

        if (this.bluetoothManager.connectThread != null) {
            ConnectThread.cancel(this.bluetoothManager.connectThread);
            this.bluetoothManager.connectThread = null;
        }

        // initializing is set before the state change and before the new ConnectThread starts.
        this.bluetoothManager.setInitializing(true);
        this.bluetoothManager.log("[connect] [run] Change to STATE_CONNECTING");
        this.bluetoothManager.setState(4);
        this.bluetoothManager.connectThread = new ConnectThread(this.bluetoothManager, this.device);
        this.bluetoothManager.connectThread.start();
    }
}
