/*
 * Finds an attached USB device that has one interface with both a bulk IN and a bulk OUT endpoint,
 * opens it once permission is held, and joins it to the bridge's session through two piped stream
 * pairs. connect() picks the device and registers a receiver that handles the permission answer
 * and the detach. open() claims the interface and starts two daemon pump threads: one copies
 * device packets into the session's input, and the other copies session output to the device. The
 * volatile running flag, set by open() and cleared by disconnect() or a pipe failure, stops both
 * pumps.
 */
package com.bbpos.bbdevice001;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.bbpos.bbdevice001.DeviceBridge.ErrorCode;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

/**
 * The reader on the USB host port: the first attached device with a bulk in and a bulk out
 * endpoint. Its transfers are joined to a pair of piped streams that the bridge's session
 * reads and writes; a detach of the device ends the session.
 */
final class UsbDeviceLink {

    /**
     * Action of the permission PendingIntent; the receiver matches on it, and setPackage in
     * connect() limits delivery to this app's package.
     */
    private static final String ACTION_PERMISSION = "com.bbpos.bbdevice001.USB_PERMISSION";
    private final Context context;
    private final DeviceBridge controller;
    private final UsbManager usbManager;
    /**
     * Chosen by connect() and reused by open(), which may run later from the permission broadcast.
     */
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    /**
     * Shared by both pump threads and disconnect(); volatile so a clear on one thread is seen by
     * the pump loops on their next check.
     */
    private volatile boolean running = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice changed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Ignores broadcasts that come before a device is chosen, that carry no device extra,
            // or that name another device (compared by device name).
            if (device == null || changed == null || !device.getDeviceName().equals(changed.getDeviceName())) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                disconnect();
            } else if (ACTION_PERMISSION.equals(intent.getAction())) {
                // EXTRA_PERMISSION_GRANTED defaults to false, so an answer without it counts as a
                // denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open();
                } else {
                    controller.notifyErrorCode(ErrorCode.USB_DEVICE_PERMISSION_DENIED, "");
                }
            }
        }
    };

    UsbDeviceLink(Context context, DeviceBridge controller) {
        this.context = context.getApplicationContext();
        this.controller = controller;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * False when no suitable device is attached. Without permission it is requested first, and
     * the session opens when it is granted.
     */
    synchronized boolean connect() {
        // Cleared first so a failed search leaves no stale device for the receiver to match; the
        // device map has no set order, so with several suitable devices the pick is whichever the
        // iteration meets first.
        device = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (bulkInterface(candidate) != null) {
                device = candidate;
                break;
            }
        }
        if (device == null) {
            return false;
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_PERMISSION);
        // From Android 13 the exported flag must be given; NOT_EXPORTED still receives the system
        // USB broadcast and this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // With permission already held the session opens now; otherwise the answer arrives later
        // through the receiver, and true is returned either way.
        if (usbManager.hasPermission(device)) {
            open();
        } else {
            // From Android 12 the mutability flag must be explicit; a mutable intent lets the
            // system add the device and granted extras that the receiver reads.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_PERMISSION).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        }
        return true;
    }

    /**
     * Returns the first interface with both a bulk IN and a bulk OUT endpoint, or null; interrupt
     * and control endpoints do not count.
     */
    private static UsbInterface bulkInterface(UsbDevice candidate) {
        for (int i = 0; i < candidate.getInterfaceCount(); i++) {
            UsbInterface face = candidate.getInterface(i);
            if (endpoint(face, UsbConstants.USB_DIR_IN) != null && endpoint(face, UsbConstants.USB_DIR_OUT) != null) {
                return face;
            }
        }
        return null;
    }

    private static UsbEndpoint endpoint(UsbInterface face, int direction) {
        for (int i = 0; i < face.getEndpointCount(); i++) {
            UsbEndpoint point = face.getEndpoint(i);
            if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && point.getDirection() == direction) {
                return point;
            }
        }
        return null;
    }

    private synchronized void open() {
        usbInterface = bulkInterface(device);
        connection = usbManager.openDevice(device);
        // openDevice gives null when the device cannot be opened, and force=true lets
        // claimInterface detach a kernel driver holding the interface; either failure is reported
        // as USB_DEVICE_NOT_FOUND.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            controller.notifyErrorCode(ErrorCode.USB_DEVICE_NOT_FOUND, "");
            return;
        }
        try {
            final UsbDeviceConnection link = connection;
            final UsbEndpoint in = endpoint(usbInterface, UsbConstants.USB_DIR_IN);
            final UsbEndpoint out = endpoint(usbInterface, UsbConstants.USB_DIR_OUT);
            // Bytes the device sends go into fromDevice and come out of sessionIn; bytes the
            // session writes to sessionOut come out of toDevice for the device.
            final PipedOutputStream fromDevice = new PipedOutputStream();
            PipedInputStream sessionIn = new PipedInputStream(fromDevice);
            PipedOutputStream sessionOut = new PipedOutputStream();
            final PipedInputStream toDevice = new PipedInputStream(sessionOut);
            // the in endpoint is read through a request: each completes with the packet the reader sent
            final UsbRequest request = new UsbRequest();
            request.initialize(link, in);
            // Set before the pumps start, since each loop checks it before its first transfer.
            running = true;
            pump(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(in.getMaxPacketSize());
                    try {
                        // Only this request is queued on the connection, so a failed queue or any
                        // other result from requestWait ends the loop; after completion the buffer
                        // position is the byte count received, e.g. a 20-byte answer in a 64-byte
                        // buffer writes 20 bytes.
                        while (running && request.queue(buffer) && link.requestWait() == request) {
                            fromDevice.write(buffer.array(), 0, buffer.position());
                            // flush wakes a session read that is blocked on the pipe.
                            fromDevice.flush();
                            buffer.clear();
                        }
                    } catch (IOException e) {
                        // A failed pipe write also stops the writer pump at its next check.
                        running = false;
                    }
                    request.close();
                }
            });
            pump(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[out.getMaxPacketSize()];
                    try {
                        int n;
                        // read blocks until the session writes and returns -1 once sessionOut is
                        // closed, which ends the loop; each transfer sends at most one packet, and
                        // timeout 0 means no time limit.
                        while (running && (n = toDevice.read(buffer)) > 0) {
                            link.bulkTransfer(out, buffer, n, 0);
                        }
                    } catch (IOException e) {
                        running = false;
                    }
                }
            });
            // The session gets its streams before the open result is reported.
            controller.startUsbSession(sessionIn, sessionOut);
            controller.notifyOpenResult(true);
        } catch (IOException e) {
            controller.notifyErrorCode(ErrorCode.COMM_ERROR, e.getMessage());
        }
    }

    private static void pump(Runnable job) {
        Thread thread = new Thread(job, "UsbDeviceLink");
        // Daemon threads, so a pump blocked on a transfer or a pipe does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void disconnect() {
        // Cleared first so both pumps stop at their next check.
        running = false;
        // Setting connection to null makes a later call skip the release and the detach report.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            // an open link that closes is a detach, as the serial port reports its close
            controller.onUsbDetached();
        }
        // Also reached from the receiver's own detach handling, which removes the receiver from
        // inside its onReceive.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered: no connect() was made
        }
    }
}
