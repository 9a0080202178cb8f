package com.bbpos.bbdevice;

/**
 * After one second still initializing, sends a fixed command once. If initialization is still
 * running four seconds later, five in all, it gives up.
 */
final class InitTimeoutRunnable implements Runnable {
    private BluetoothManager bluetoothManager;
    /** The link it watches, known by its receive thread: a later link of the manager is not its to stop. */
    private final Thread link;

    InitTimeoutRunnable(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
        this.link = bluetoothManager.receiveThread;
    }

    @Override
    public final void run() {
        // An interrupted sleep just shortens the wait.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        /* Still initializing after one second: send the command */
        if (this.bluetoothManager.initializing && this.bluetoothManager.receiveThread == link) {
            byte[] command = HexUtil.hexToBytes("5507003F0000000101B8");
            this.bluetoothManager.sendCommand(command);
        }

        try {
            Thread.sleep(4000);
        } catch (Exception e) {
        }

        // On timeout: reset connection mode, report an error and clear connectedDevice.
        if (this.bluetoothManager.initializing && this.bluetoothManager.receiveThread == link) {
            this.bluetoothManager.log("[initialize] Initialization take too long. Stop");
            BBDeviceController controller = this.bluetoothManager.controller;
            controller.setLinkType(BBDeviceController.ConnectionType.NONE);
            this.bluetoothManager.notifyEvent(BluetoothManager.NotifyID.NotifyOnError);
            this.bluetoothManager.connectedDevice = null;
        }
    }
}
