/*
 * Runs the same sequence as BondingConnectRunnable: on the listed phones it bonds through the
 * reflected createBond, then cancels the old accept and connect threads and starts a new
 * ConnectThread in state 4. It differs only in when it waits. It waits on createBond's Boolean
 * result or on a bond still in progress, rather than on any state other than bonded. Waking again
 * depends on the bond-state broadcast notifying bondLock.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;

final class BondingConnectRunnableCopy implements Runnable {
    private BluetoothManager bluetoothManager;
    private final BluetoothDevice device;

    BondingConnectRunnableCopy(BluetoothManager bluetoothManager, BluetoothDevice bluetoothDevice) {
        this.bluetoothManager = bluetoothManager;
        this.device = bluetoothDevice;
    }

    @Override
    public final void run() {
        this.bluetoothManager.log("[connect] [run] is main thread : " + (Looper.myLooper() == Looper.getMainLooper()));
        // Any Samsung device, or one of the listed models matched by exact name ignoring case,
        // goes through bonding first; all others connect directly.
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
                if (bondState == BluetoothDevice.BOND_NONE || bondState == BluetoothDevice.BOND_BONDING) {
                    Method createBond = this.device.getClass().getMethod("createBond", new Class[0]);
                    // Holding bondLock across createBond and the check keeps the receiver's notify
                    // from arriving before the wait starts.
                    synchronized (BluetoothManager.bondLock) {
                        // invoke returns createBond's result boxed. Only Boolean.TRUE counts as
                        // started, so a null or false result with state NONE means no wait.
                        Object started = createBond.invoke(this.device, new Object[0]);
                        try {
                            // Blocks without timeout until bonding ends to BONDED or NONE and
                            // bondLock is notified, if a bond was started or is still in progress.
                            if (Boolean.TRUE.equals(started) || this.device.getBondState() == BluetoothDevice.BOND_BONDING) {
                                BluetoothManager.bondLock.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        this.bluetoothManager.connectedDevice = this.device;
        // AcceptThread.cancel marks the accept thread cancelled, so its failure path stays silent.
        if (this.bluetoothManager.acceptThread != null) {
            AcceptThread.cancel(this.bluetoothManager.acceptThread);
            this.bluetoothManager.acceptThread = null;
        }

        // The old ConnectThread is cancelled before a new one replaces it, so the manager holds
        // one reference at a time.
        if (this.bluetoothManager.connectThread != null) {
            ConnectThread.cancel(this.bluetoothManager.connectThread);
            this.bluetoothManager.connectThread = null;
        }

        this.bluetoothManager.setInitializing(true);
        this.bluetoothManager.log("[connect] [run] Change to STATE_CONNECTING");
        // The log names state 4 STATE_CONNECTING; initializing is set just before it.
        this.bluetoothManager.setState(4);
        this.bluetoothManager.connectThread = new ConnectThread(this.bluetoothManager, this.device);
        this.bluetoothManager.connectThread.start();
    }
}
