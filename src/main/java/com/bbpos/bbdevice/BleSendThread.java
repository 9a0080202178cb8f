/*
 * Drains a FIFO queue of command byte arrays and writes each one to the manager's GATT TX
 * characteristic for as long as the manager reports a connection. Producers add to sendQueue and
 * notify bleSendLock, and this thread waits on the same lock when the queue is empty. With
 * waitForWriteResponse set, each command goes out in one write and the thread then blocks on
 * bleSendLock until notified. Otherwise the command is split into 18-byte writes spaced 2 ms
 * apart. On API levels below 18, run returns at once.
 */
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
final class BleSendThread extends Thread {
    private BluetoothManager bluetoothManager;
    /**
     * Raw list of byte[] commands, oldest first, which this thread reads and changes only under
     * BluetoothManager.bleSendLock.
     */
    List sendQueue;

    private BleSendThread(BluetoothManager bluetoothManager) {
        this.sendQueue = new ArrayList();
        this.bluetoothManager = bluetoothManager;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= 18) {
            while (this.bluetoothManager.connected) {
                byte[] cmdByte;
                // Loops because a wakeup may find the queue still empty. Producers and disconnect
                // must notify bleSendLock, or this thread stays waiting. The queue is checked and
                // taken from under that lock, which producers hold to add, so no notify is missed.
                synchronized (BluetoothManager.bleSendLock) {
                    while (this.sendQueue.size() <= 0 && this.bluetoothManager.connected) {
                        this.bluetoothManager.log("[BLESendThread] Enter [1] bleSendLock.wait() ");

                        try {
                            BluetoothManager.bleSendLock.wait();
                        } catch (InterruptedException e) {
                        }

                        this.bluetoothManager.log("[BLESendThread] Leave [1] bleSendLock.wait() ");
                    }

                    // A disconnect during the wait ends the thread, and commands left in sendQueue
                    // stay unsent.
                    if (!this.bluetoothManager.connected) {
                        break;
                    }

                    // remove(0) takes the oldest command, so commands go out in the order they
                    // were queued.
                    cmdByte = (byte[]) this.sendQueue.remove(0);
                }
                if (this.bluetoothManager.waitForWriteResponse) {
                    this.bluetoothManager.log("[BLESendThread] DataPacket.isOTACommand : " + DataPacket.isOTACommand);
                    // OTA commands get a 150 ms pause before their write.
                    if (DataPacket.isOTACommand) {
                        try {
                            Thread.sleep(150L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The write is made under the lock, so its response cannot notify before the wait.
                    synchronized (BluetoothManager.bleSendLock) {
                        this.bluetoothManager.txCharacteristic.setValue(cmdByte);
                        this.bluetoothManager.bluetoothGatt.writeCharacteristic(this.bluetoothManager.txCharacteristic);
                        this.bluetoothManager.log("[BLESendThread] Enter [2] bleSendLock.wait() ");

                        try {
                            BluetoothManager.bleSendLock.wait();
                        } catch (InterruptedException e) {
                        }

                        this.bluetoothManager.log("[BLESendThread] Leave [2] bleSendLock.wait() ");
                        // Skips the chunked path below, so a single notify ends the handling of
                        // this command.
                        continue;
                    }
                }

                /* Send the command in chunks of at most 18 bytes */
                for (int i = 0; i < cmdByte.length; i += 18) {
                    // The last chunk takes whatever is left. A 40-byte command goes out as 18, 18
                    // and 4 bytes, and an empty command sends nothing.
                    byte[] byteChunk = new byte[Math.min(18, cmdByte.length - i)];
                    System.arraycopy(cmdByte, i, byteChunk, 0, byteChunk.length);
                    this.bluetoothManager.txCharacteristic.setValue(byteChunk);
                    this.bluetoothManager.bluetoothGatt.writeCharacteristic(this.bluetoothManager.txCharacteristic);

                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * The byte argument is unused; it only gives package code a way to reach the private
     * constructor.
     */
    BleSendThread(BluetoothManager bluetoothManager, byte ignored) {
        this(bluetoothManager);
    }
}
