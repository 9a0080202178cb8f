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
        // bridgeListener. Modes not listed here do nothing.
        if (BBDeviceController.getConnectionModeInternal() == BBDeviceController$ConnectionModeInternal.BLUETOOTH_2) {
            BBDeviceController.deviceBridge = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.bridgeListener));
            // Discovery is cancelled before connecting, since an ongoing Bluetooth scan slows a
            // connection.
            BBDeviceController.bluetoothManager.cancelDiscovery();
            BBDeviceController.deviceBridge.connectBluetooth2(BluetoothManager.inputStream, BluetoothManager.outputStream);
            BBDeviceController.bridgeActive = true;
            return;
        }
        if (BBDeviceController.getConnectionModeInternal() == BBDeviceController$ConnectionModeInternal.BLUETOOTH_4) {
            BBDeviceController.deviceBridge = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.bridgeListener));
            PipedInputStream pipedinputstream;
            // Without a piped stream this returns unconnected. bridgeActive stays unchanged, but
            // deviceBridge has already been replaced.
            if ((pipedinputstream = BBDeviceController.bluetoothManager.getPipedInputStream()) == null) {
                return;
            }
            BBDeviceController.deviceBridge.connectBluetooth4(BBDeviceController.bluetoothManager.txCharacteristic, BBDeviceController.bluetoothManager.rxCharacteristic, pipedinputstream, BluetoothManager.gatt);
            BBDeviceController.bridgeActive = true;
            return;
        }
        if (BBDeviceController.getConnectionModeInternal() == BBDeviceController$ConnectionModeInternal.SERIAL) {
            // Here bridgeActive is raised before the bridge is built and started.
            BBDeviceController.bridgeActive = true;
            BBDeviceController.deviceBridge = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.bridgeListener));
            BBDeviceController.deviceBridge.startSerial();
            return;
        }
        if (BBDeviceController.getConnectionModeInternal() == BBDeviceController$ConnectionModeInternal.USB) {
            BBDeviceController.bridgeActive = true;
            BBDeviceController.deviceBridge = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.bridgeListener));
            BBDeviceController.deviceBridge.startUsb();
            return;
        }
        if (BBDeviceController.getConnectionModeInternal() == BBDeviceController$ConnectionModeInternal.AUDIO) {
            BBDeviceController.bridgeActive = true;
            BBDeviceController.deviceBridge = new DeviceBridge(BBDeviceController.appContext, new DeviceEventForwarder(BBDeviceController.bridgeListener));
            BBDeviceController.deviceBridge.startAudio();
            // Audio settings come from the controller through access$300 once audio has started.
            BBDeviceController.deviceBridge.setAudioParameters(BBDeviceController.access$300(this.controller));
        }
    }
}
