/*
 * Opens the link for the controller's current ConnectionType by building a new DeviceBridge in the
 * static bluetoothController2 and starting it over the matching transport. The bridge reports
 * through a DeviceEventForwarder bound to BBDeviceController.instance, not to the controller
 * passed in. Every branch sets the shared static bleConnected flag, except a BLUETOOTH_4 attempt
 * with no piped stream. ApduSendTask reads that flag to refuse its command.
 */
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;

import com.bbpos.bbdevice001.DeviceBridge;

import java.io.PipedInputStream;

final class ConnectTask
implements Runnable {
    private BBDeviceController controller;

    ConnectTask(BBDeviceController argController) {
        this.controller = argController;
    }

    @Override @SuppressLint(value={"NewApi"})
    public final void run() {
        // Each mode builds a new DeviceBridge whose events go through DeviceEventForwarder to
        // the controller instance. Modes not listed here do nothing.
        if (this.controller.getConnectionType() == BBDeviceController.ConnectionType.BLUETOOTH_2) {
            BBDeviceController.bluetoothController2 = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.instance));
            // Discovery is stopped before the classic Bluetooth link is opened.
            BBDeviceController.bluetoothController.cancelDiscovery();
            // The streams are read from BluetoothManager's static fields at the moment this task
            // runs.
            BBDeviceController.bluetoothController2.connectBluetooth2(BluetoothManager.inputStream, BluetoothManager.outputStream);
            BBDeviceController.bleConnected = true;
            return;
        }
        if (this.controller.getConnectionType() == BBDeviceController.ConnectionType.BLUETOOTH_4) {
            BBDeviceController.bluetoothController2 = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.instance));
            PipedInputStream pipedinputstream;
            // Without a piped stream this returns unconnected. bleConnected stays unchanged, but
            // deviceBridge has already been replaced.
            if ((pipedinputstream = BBDeviceController.bluetoothController.getInputStream()) == null) {
                return;
            }
            // The GATT connection, both characteristics and the piped input all come from
            // bluetoothController.
            BBDeviceController.bluetoothController2.connectBluetooth4(BBDeviceController.bluetoothController.txCharacteristic, BBDeviceController.bluetoothController.rxCharacteristic, pipedinputstream, BBDeviceController.bluetoothController.bluetoothGatt);
            BBDeviceController.bleConnected = true;
            return;
        }
        if (this.controller.getConnectionType() == BBDeviceController.ConnectionType.SERIAL) {
            // Here bleConnected is raised before the bridge is built and started.
            BBDeviceController.bleConnected = true;
            BBDeviceController.bluetoothController2 = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.instance));
            BBDeviceController.bluetoothController2.startSerial();
            return;
        }
        if (this.controller.getConnectionType() == BBDeviceController.ConnectionType.USB) {
            // As with SERIAL, the flag is raised before the bridge exists.
            BBDeviceController.bleConnected = true;
            BBDeviceController.bluetoothController2 = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.instance));
            BBDeviceController.bluetoothController2.startUsb();
            return;
        }
        if (this.controller.getConnectionType() == BBDeviceController.ConnectionType.AUDIO) {
            // The flag is raised first here too; the audio mode is applied after startAudio
            // returns.
            BBDeviceController.bleConnected = true;
            BBDeviceController.bluetoothController2 = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.instance));
            BBDeviceController.bluetoothController2.startAudio();
            // Audio settings come from the controller's audioMode once audio has started.
            BBDeviceController.bluetoothController2.setSecureMode(this.controller.audioMode);
        }
    }
}
