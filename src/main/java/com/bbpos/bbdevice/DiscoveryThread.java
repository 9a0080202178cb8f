package com.bbpos.bbdevice;

/**
 * Ends a classic discovery after its timeout, in seconds, unless it is cancelled first. A
 * timeout of 0 or less means no limit.
 */
final class DiscoveryThread extends Thread {
    private final BluetoothManager bluetoothManager;
    private final int timeout;
    private volatile boolean cancelled;

    /**
     * The byte argument is unused. It only selects this constructor.
     */
    DiscoveryThread(BluetoothManager bluetoothManager, int timeout, byte ignored) {
        this.bluetoothManager = bluetoothManager;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        if (timeout <= 0) {
            return;
        }
        try {
            Thread.sleep(timeout * 1000L);
        } catch (InterruptedException e) {
        }
        if (!cancelled) {
            bluetoothManager.stopScan();
            bluetoothManager.controller.notifyBTScanTimeout();
        }
    }

    static void cancel(DiscoveryThread discoveryThread) {
        discoveryThread.cancelled = true;
    }
}
