/*
 * Reacts to system Bluetooth broadcasts for one BluetoothManager, reading and changing its fields
 * directly. Found classic devices whose names contain one of deviceNames either start a connect,
 * in manager state 1, or are collected into deviceList and reported, in state 2. In state 2,
 * discovery is restarted each time it finishes. Adapter shutdown and ACL disconnects tear the link
 * down through disconnect, and the end of a bonding attempt wakes a thread waiting on bondLock.
 * Only the change to state 3 is guarded by stateLock.
 */
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

final class BluetoothEventReceiver extends BroadcastReceiver {
    private BluetoothManager bluetoothManager;

    BluetoothEventReceiver(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    @SuppressLint("NewApi")
    public final void onReceive(Context context, Intent intent) {
        // Actions are matched case-insensitively, one branch per action; any other action is only
        // logged.
        this.bluetoothManager.log("[registerReceivers] [onReceive] intent.getAction() : " + intent.getAction());
        if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
            // Held for the whole found-device branch, so the list and state checks below run as
            // one step against other holders of discoveryLock.
            synchronized (BluetoothManager.discoveryLock) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                this.bluetoothManager.log("[registerReceivers] [onReceive] bluetoothDevice : " + bluetoothDevice + " at ACTION_FOUND");
                int m;
                // Devices with no name or no address are dropped without onDeviceFound being
                // reported.
                if (bluetoothDevice.getName() != null && bluetoothDevice.getAddress() != null) {
                    BBDeviceController controller = this.bluetoothManager.controller;
                    String deviceName = bluetoothDevice.getName() + " " + bluetoothDevice.getAddress();
                    // onDeviceFound fires for every device that has a name and an address, before
                    // any of the filters below.
                    controller.onDeviceFound();
                    // Names ending in LE are left out of this classic path.
                    if(!bluetoothDevice.getName().endsWith("LE")) {
                        String address = bluetoothDevice.getAddress();
                        // The last two hex digits of the address give its final byte, and only
                        // bytes that are multiples of 4 pass the mask below. An address ending in
                        // A4 (164) goes on; one ending in A5 (165, low bits 1) is dropped.
                        m = Short.parseShort(address.substring(address.length() - 2, address.length()), 16);
                        if ((m & 3) != 0) {
                            return;
                        } else {
                            // With no name filter set, nothing is matched or listed.
                            if (this.bluetoothManager.deviceNames == null) {
                                return;
                            }

                            // Below API 18 getType is not checked. From API 18 on, LE-only devices
                            // are skipped here.
                            if ((Build.VERSION.SDK_INT < 18) || (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN)) {
                                // In state 1 the first name match wins. Matching is a
                                // case-insensitive substring test, so a filter of "abc" matches a
                                // device named "ABC-123 X".
                                if (this.bluetoothManager.state == 1) {
                                    for (m = 0; m < this.bluetoothManager.deviceNames.length; ++m) {
                                        if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(this.bluetoothManager.deviceNames[m].toLowerCase(Locale.ENGLISH))) {
                                            // Checking and setting state 3 under stateLock lets
                                            // only one found event claim the match; a second event
                                            // sees 3 and returns.
                                            synchronized (BluetoothManager.stateLock) {
                                                if (this.bluetoothManager.state == 3) {
                                                    return;
                                                }

                                                this.bluetoothManager.setState(3);
                                            }

                                            // Discovery is cancelled before connect is called.
                                            if (this.bluetoothManager.bluetoothAdapter.isDiscovering()) {
                                                this.bluetoothManager.bluetoothAdapter.cancelDiscovery();
                                            }

                                            BBDeviceController bbDeviceController = this.bluetoothManager.controller;
                                            BBDeviceController.onDeviceMatched();
                                            this.bluetoothManager.connect(bluetoothDevice);
                                            break;
                                        }
                                    }
                                } else if (this.bluetoothManager.state == 2) {
                                    if (Build.VERSION.SDK_INT < 18 || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                                        // foundDevices holds this discovery round's matches, so a
                                        // device reported twice in one round is handled only once.
                                        for (m = 0; m < this.bluetoothManager.foundDevices.size(); ++m) {
                                            if (BluetoothManager.isSameDevice(this.bluetoothManager.foundDevices.get(m), bluetoothDevice)) {
                                                /* if the scanned device is already found */
                                                return;
                                            }
                                        }

                                        if (this.bluetoothManager.deviceList == null) {
                                            this.bluetoothManager.deviceList = new ArrayList<BluetoothDevice>();
                                        }

                                        // Any older entry for the same device is removed first,
                                        // and m steps back to recheck the slot a removal shifts
                                        // into. The device therefore ends up once, at the end of
                                        // deviceList.
                                        for (m = 0; m < this.bluetoothManager.deviceList.size(); ++m) {
                                            if(BluetoothManager.isSameDevice(this.bluetoothManager.deviceList.get(m), bluetoothDevice)){
                                                this.bluetoothManager.deviceList.remove(m);
                                                --m;
                                            }
                                        }

                                        for (m = 0; m < this.bluetoothManager.deviceNames.length; ++m) {
                                            if (bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(this.bluetoothManager.deviceNames[m].toLowerCase(Locale.ENGLISH))) {
                                                // State is checked again because it may have changed
                                                // since the branch was chosen. Either way, the loop
                                                // stops at the first matching name.
                                                if (this.bluetoothManager.state == 2 || this.bluetoothManager.state == 1) {
                                                    this.bluetoothManager.foundDevices.add(bluetoothDevice);
                                                    this.bluetoothManager.deviceList.add(bluetoothDevice);
                                                    // The whole list, not just the new device, is passed
                                                    // on each time it grows.
                                                    this.bluetoothManager.controller.notifyBTScanResults(this.bluetoothManager.deviceList);
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
            // Ending discovery still in state 1 means no match claimed state 3. Discovery mode
            // then ends: the link type is cleared, the receiver is unregistered and
            // onDiscoveryFinished is called.
            if (this.bluetoothManager.state == 1) {
                BBDeviceController controller = this.bluetoothManager.controller;
                controller.setLinkType(BBDeviceController.ConnectionType.NONE);
                try {
                    // Unregistering can throw if the receiver is not registered. The exception is
                    // swallowed, and discoveryReceiver then stays set.
                    context.unregisterReceiver(this.bluetoothManager.discoveryReceiver);
                    this.bluetoothManager.discoveryReceiver = null;
                } catch (Exception e) {
                }

                BBDeviceController bbDeviceController = this.bluetoothManager.controller;
                BBDeviceController.onDiscoveryFinished();
            } else if (this.bluetoothManager.state == 2) {
                this.bluetoothManager.log("[registerReceivers] [onReceive] startDiscovery again at ACTION_DISCOVERY_FINISHED");

                BluetoothDevice old;
                // Walks backwards so removals do not shift unvisited entries. Keeps entries seen
                // this round or held in scannedDevices, the LE scan list.
                for (int k = this.bluetoothManager.deviceList.size() - 1; k >= 0; --k) {
                    old = this.bluetoothManager.deviceList.get(k);
                    if ((this.bluetoothManager.foundDevices == null || !this.bluetoothManager.foundDevices.contains(old)) && (this.bluetoothManager.scannedDevices == null || !this.bluetoothManager.scannedDevices.contains(old))) {
                        this.bluetoothManager.deviceList.remove(k);
                    }
                }

                // A fresh foundDevices lets the next round accept each device again. Pruning ran
                // first, so it used this round's sightings.
                this.bluetoothManager.foundDevices = new ArrayList<BluetoothDevice>();
                // In state 2, discovery runs back to back until the state changes.
                this.bluetoothManager.bluetoothAdapter.startDiscovery();
            }
        } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            this.bluetoothManager.log("[registerReceivers] [onReceive] bluetoothAdapter.getState() : " + this.bluetoothManager.bluetoothAdapter.getState());
            // In state 2, an adapter going down leads to stopScan and disconnect, then a new scan
            // with the same names and scanType.
            if (this.bluetoothManager.state == 2) {
                if (this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTED || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTING) {
                    this.bluetoothManager.stopScan();
                    this.bluetoothManager.disconnect();
                    this.bluetoothManager.startScan(this.bluetoothManager.deviceNames, this.bluetoothManager.scanType);
                }
            } else if (this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTED || this.bluetoothManager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTING) {
                this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
                this.bluetoothManager.disconnect();
            }
        } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice target = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            this.bluetoothManager.log("[registerReceivers] [onReceive] bluetoothDevice : " + target + " at ACTION_ACL_DISCONNECTED");

            // Only an ACL loss on the connected device counts, compared by address ignoring case.
            // States 7 and 0 are skipped.
            if(BluetoothManager.connectedDevice != null){
                if(BluetoothManager.connectedDevice.getAddress().equalsIgnoreCase(target.getAddress())) {
                    if (this.bluetoothManager.state != 7 && this.bluetoothManager.state != 0) {
                        this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
                        this.bluetoothManager.disconnect();
                    }
                }
            }
        } else  if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
            // Unlike the branch above, a disconnect request for any device counts, with the same
            // exclusion of states 7 and 0.
            if (this.bluetoothManager.state != 7 && this.bluetoothManager.state != 0) {
                this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
                this.bluetoothManager.disconnect();
            }
        } else if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            this.bluetoothManager.log("[registerReceivers] [onReceive] prevBondState : " + prevBondState + ", bondState : " + bondState);
            // Only the end of a bonding attempt, to bonded or to none, wakes a waiter. The device
            // named in the intent is not checked.
            if (prevBondState == BluetoothDevice.BOND_BONDING && (bondState == BluetoothDevice.BOND_BONDED || bondState == BluetoothDevice.BOND_NONE)) {
                synchronized (BluetoothManager.bondLock) {
                    // notify wakes one thread waiting on bondLock, such as a runnable blocked
                    // after calling createBond.
                    BluetoothManager.bondLock.notify();
                }
            }
        }
    }
}
