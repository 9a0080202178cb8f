/*
 * Starts a classic discovery pass for the given name filters. It prepares the manager, turns the
 * adapter on if needed, restarts discovery, and replaces the manager's DiscoveryThread with one
 * for scanType.
 */
package com.bbpos.bbdevice;

final class DiscoveryStarter implements Runnable {
    private BluetoothManager bluetoothManager;
    private final String[] deviceNames;
    private final int scanType;

    DiscoveryStarter(BluetoothManager bluetoothManager, String[] deviceNames, int scanType) {
        this.bluetoothManager = bluetoothManager;
        this.deviceNames = deviceNames;
        this.scanType = scanType;
    }

    @Override
    public final void run() {
        this.bluetoothManager.prepareScan();
        // deviceNames is set before discovery starts, because found-device broadcasts read it to
        // match names.
        this.bluetoothManager.deviceNames = this.deviceNames;

        if (!this.bluetoothManager.bluetoothAdapter.isEnabled()) {
            this.bluetoothManager.bluetoothAdapter.enable();
            // Polls every 100 ms, with no time limit, until the adapter reports enabled. An
            // interrupt restores the flag and returns before discovery starts.
            while (!this.bluetoothManager.bluetoothAdapter.isEnabled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        // A running discovery is cancelled so that startDiscovery begins a new pass.
        if (this.bluetoothManager.bluetoothAdapter.isDiscovering()) {
            this.bluetoothManager.bluetoothAdapter.cancelDiscovery();
        }

        this.bluetoothManager.bluetoothAdapter.startDiscovery();

        // The previous thread goes through DiscoveryThread.cancel and is dropped before a new
        // one starts with scanType.
        if (this.bluetoothManager.discoveryThread != null) {
            DiscoveryThread.cancel(this.bluetoothManager.discoveryThread);
            this.bluetoothManager.discoveryThread = null;
        }

        this.bluetoothManager.discoveryThread = new DiscoveryThread(this.bluetoothManager, this.scanType, (byte) 0);
        this.bluetoothManager.discoveryThread.start();
    }
}
