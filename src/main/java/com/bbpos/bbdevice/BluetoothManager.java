package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The Bluetooth link to the reader, classic (RFCOMM socket) or low energy (GATT). It scans,
 * connects, frames packets as 0xAA ... 0xBB with 0xCC escapes, resends an unanswered data packet
 * and hands the packets it receives to the session stream, or responses to the controller.
 *
 * States: 0 idle, 1 discovery that connects to the first match, 2 scan building a list, 3 match
 * found, 4 connecting, 5 connected, 7 disconnecting.
 */
@SuppressLint({"NewApi", "MissingPermission"})
final class BluetoothManager {
    /** Command sent to reset the reader; also the command byte of the link's init frame. */
    static final byte RESET_CODE = 0x3F;
    /** The byte that starts every framed packet. */
    static final byte SYNC_CODE = (byte) 0xAA;
    static final int DEFAULT_BUFFER_SIZE = 4096;

    static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** The characteristic the host writes to. */
    static final UUID characteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID notifyCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String INIT_COMMAND = "5507003F0000000101B8";

    enum NotifyID {
        NotifyOnBTv2Disconnected,
        NotifyOnError
    }

    static final Object bondLock = new Object();
    static final Object connectLock = new Object();
    static final Object discoveryLock = new Object();
    static final Object stateLock = new Object();
    /** Notified when a GATT write completes; the BLE send thread waits on it. */
    static final Object writeLock = new Object();
    static final Object bleSendLock = writeLock;

    static BluetoothDevice connectedDevice;
    static InputStream inputStream;
    static OutputStream outputStream;

    final BBDeviceController controller;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final BluetoothAdapter bluetoothAdapter;
    boolean autoReconnect;

    volatile int state;
    int scanType;
    String[] deviceNames;
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    ArrayList<BluetoothDevice> deviceList;
    BroadcastReceiver discoveryReceiver;
    DiscoveryThread discoveryThread;
    AcceptThread acceptThread;
    ConnectThread connectThread;

    String[] nameFilters;
    ArrayList<BluetoothDevice> scannedDevices = new ArrayList<BluetoothDevice>();
    ScanTimerThread scanTimer;
    boolean useLeScanner = Build.VERSION.SDK_INT >= 21;
    BluetoothLeScanner leScanner;
    List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
    ScanSettings scanSettings;
    ScanCallback scanCallback;
    BluetoothAdapter.LeScanCallback leScanCallback;

    BluetoothGatt bluetoothGatt;
    BluetoothGattCharacteristic txCharacteristic;
    BluetoothGattCharacteristic rxCharacteristic;
    volatile boolean connected;
    boolean gattNoResponse;
    boolean waitForWriteResponse;
    /** When set, a 64-byte MTU is requested before the link setup. */
    boolean requestMtu;
    volatile boolean initializing;
    /** While set, frames starting 0x55 carry their length in the second byte. */
    boolean lengthFramed;
    ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
    final Object disconnectLock = new Object();
    private final ArrayList<byte[]> frames = new ArrayList<byte[]>();
    BleSendThread sendThread;
    volatile ReceiveThread receiveThread;
    private BluetoothSocket socket;
    private InputStream linkInput;
    private Object finishedLock;
    private PipedInputStream sessionInput;
    private PipedOutputStream sessionOutput;

    BaseCommand currentCommand;
    byte pendingCode = -1;
    int retryCount;
    private CommandRetryRunnable commandTimer;

    BluetoothManager(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (useLeScanner) {
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanCallback = new BtLeScanCallback(this);
        }
        leScanCallback = new BtLegacyScanCallback(this);
    }

    void log(String message) {
        DebugLog.log("[BluetoothManager] " + message);
    }

    void setState(int state) {
        log("[setState] " + this.state + " -> " + state);
        this.state = state;
    }

    static boolean isSameDevice(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress() != null && a.getAddress().equalsIgnoreCase(b.getAddress());
    }

    // ---- scanning ----

    /**
     * Classic discovery for devices whose names contain one of deviceNames; timeout in seconds,
     * 0 for none.
     */
    void startScan(String[] deviceNames, int timeout) {
        this.scanType = timeout;
        new Thread(new DiscoveryStarter(this, deviceNames, timeout)).start();
    }

    /**
     * Low energy scan with no name filter and no timeout, reporting nothing; it runs while a
     * device is being connected.
     */
    void startScan() {
        nameFilters = null;
        startLeScan();
    }

    /**
     * Low energy scan for devices whose names contain one of nameFilters; timeout in seconds.
     */
    void scan(String[] nameFilters, int timeout) {
        new Thread(new BtLeScanStarter(this, nameFilters, timeout)).start();
    }

    void prepareScan() {
        registerReceivers();
        setState(2);
        foundDevices = new ArrayList<BluetoothDevice>();
        deviceList = new ArrayList<BluetoothDevice>();
    }

    private void startLeScan() {
        if (useLeScanner) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private void stopLeScan() {
        if (useLeScanner) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Stops classic discovery, the low energy scan and both scan timers.
     */
    void stopScan() {
        if (discoveryThread != null) {
            DiscoveryThread.cancel(discoveryThread);
            discoveryThread = null;
        }
        if (scanTimer != null) {
            scanTimer.cancelled = true;
            scanTimer = null;
        }
        cancelDiscovery();
        stopLeScan();
        if (state == 1 || state == 2) {
            setState(0);
        }
    }

    void cancelDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * A low energy scan result. While listing, a named device that matches the filters and is new
     * is added, and the whole list goes to the controller.
     */
    void onDeviceScanned(BluetoothDevice device, byte[] scanRecord) {
        String name = device.getName();
        if (state != 2 || name == null) {
            return;
        }
        if (nameFilters != null) {
            boolean match = false;
            for (String filter : nameFilters) {
                match |= name.toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH));
            }
            if (!match) {
                return;
            }
        }
        ArrayList<BluetoothDevice> list;
        synchronized (discoveryLock) {
            for (BluetoothDevice known : scannedDevices) {
                if (isSameDevice(known, device)) {
                    return;
                }
            }
            scannedDevices.add(device);
            list = new ArrayList<BluetoothDevice>(scannedDevices);
        }
        controller.notifyBTScanResults2(list);
    }

    /**
     * Ends a scan after its timeout unless cancelled first.
     */
    class ScanTimerThread extends Thread {
        private final int timeout;
        volatile boolean cancelled;

        ScanTimerThread(int timeout) {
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
            if (!cancelled && state == 2) {
                stopScan();
                controller.notifyBTScanTimeout();
            }
        }
    }

    private void registerReceivers() {
        if (discoveryReceiver == null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            discoveryReceiver = new BluetoothEventReceiver(this);
            context.registerReceiver(discoveryReceiver, filter);
        }
    }

    // ---- connecting ----

    /**
     * A bonded classic device named like the given low energy one without its "LE" suffix, or
     * null.
     */
    BluetoothDevice findBondedDevice(BluetoothDevice leDevice) {
        String name = leDevice.getName();
        if (name == null) {
            return null;
        }
        if (name.endsWith("LE")) {
            name = name.substring(0, name.length() - 2).trim();
        }
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE && name.equalsIgnoreCase(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Over GATT when the controller's link is Bluetooth low energy, else over a classic socket.
     */
    void connect(BluetoothDevice device) {
        registerReceivers();
        if (controller.getLinkType() == BBDeviceController.ConnectionType.BLUETOOTH_4) {
            setState(4);
            bluetoothGatt = device.connectGatt(context, false, new BtGattCallback(this, device));
        } else {
            new Thread(new BondingConnectRunnable(this, device)).start();
        }
    }

    void connectWithSocket(BluetoothDevice device, BluetoothSocket socket) {
        connectedDevice = device;
        setState(4);
        onSocketConnected(socket);
    }

    /**
     * A classic socket is up: its streams become the link, the reader starts and the init frame
     * is sent.
     */
    void onSocketConnected(BluetoothSocket socket) {
        try {
            this.socket = socket;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            log("[onSocketConnected] " + e);
            notifyEvent(NotifyID.NotifyOnError);
            return;
        }
        linkInput = inputStream;
        connected = true;
        setState(5);
        receiveThread = new ReceiveThread();
        receiveThread.start();
        setInitializing(true);
        sendCommand(HexUtil.hexToBytes(INIT_COMMAND));
    }

    /**
     * Takes over a GATT link the caller already holds: writes go to the characteristic, replies
     * are read from the stream, and finishedLock is notified when the link ends.
     */
    void handleGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream input, Object finishedLock) {
        bluetoothGatt = gatt;
        txCharacteristic = characteristic;
        linkInput = input;
        this.finishedLock = finishedLock;
        waitForWriteResponse = false;
        connected = true;
        setState(5);
        sendThread = new BleSendThread(this, (byte) 0);
        sendThread.start();
        receiveThread = new ReceiveThread();
        receiveThread.start();
        setInitializing(true);
        sendCommand(HexUtil.hexToBytes(INIT_COMMAND));
    }

    /**
     * While initializing, the reader's first reply completes the link. Setting it on a connected
     * link starts the watcher that gives up after five seconds.
     */
    void setInitializing(boolean initializing) {
        this.initializing = initializing;
        this.lengthFramed = initializing;
        if (!initializing || !connected) {
            return;
        }
        if (bluetoothGatt != null) {
            if (finishedLock == null) {
                waitForWriteResponse = !gattNoResponse;
            }
            new Thread(new BtInitTimeoutTask(this)).start();
        } else {
            new Thread(new InitTimeoutRunnable(this)).start();
        }
    }

    private void onInitialized() {
        setInitializing(false);
        stopLeScan();
        if (bluetoothGatt != null) {
            controller.reconnectBluetooth(connectedDevice);
        } else {
            controller.connectBluetooth(connectedDevice);
        }
    }

    /**
     * Disconnected is reported to the controller as a Bluetooth disconnect, an error as
     * FAIL_TO_START_BT. Either way the link is closed.
     */
    void notifyEvent(NotifyID event) {
        log("[notifyEvent] " + event);
        disconnect();
        if (event == NotifyID.NotifyOnBTv2Disconnected) {
            controller.notifyBTDisconnected();
        } else {
            controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
        }
    }

    /**
     * Closes the link at once and quietly.
     */
    void disconnect() {
        setState(7);
        clearPending();
        initializing = false;
        connected = false;
        synchronized (connectLock) {
            if (connectThread != null) {
                ConnectThread.cancel(connectThread);
                connectThread = null;
            }
        }
        if (acceptThread != null) {
            AcceptThread.cancel(acceptThread);
            acceptThread = null;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
        linkInput = null;
        inputStream = null;
        outputStream = null;
        // A GATT link handed over by the caller stays the caller's to close. It is let go of
        // first: the host may call the GATT callback back from disconnect().
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null && finishedLock == null) {
            gatt.disconnect();
            gatt.close();
        }
        synchronized (bleSendLock) {
            bleSendLock.notifyAll();
        }
        synchronized (disconnectLock) {
            disconnectLock.notifyAll();
        }
        if (finishedLock != null) {
            synchronized (finishedLock) {
                finishedLock.notifyAll();
            }
            finishedLock = null;
        }
        sendThread = null;
        receiveThread = null;
        connectedDevice = null;
        dropSession();
        setState(0);
    }

    /** The session stream ends with its link: the next link opens a new one. */
    void dropSession() {
        sessionInput = null;
        sessionOutput = null;
    }

    /**
     * A low energy link is asked to disconnect and reports it through its GATT callback; any
     * other link is closed at once.
     */
    void close() {
        stopScan();
        if (bluetoothGatt != null && finishedLock == null) {
            // let go of the GATT first: the callback's disconnect branch disconnects any GATT still held
            BluetoothGatt gatt = bluetoothGatt;
            bluetoothGatt = null;
            dropSession();
            gatt.disconnect();
        } else {
            disconnect();
        }
    }

    // ---- sending ----

    /**
     * A data packet is refused while another is unanswered; any other packet is always sent.
     */
    boolean send(BaseCommand command) {
        if (currentCommand != null && command instanceof DataPacket) {
            return false;
        }
        if (command instanceof DataPacket) {
            currentCommand = command;
            pendingCode = command.getCommandId();
        }
        retryCount = 0;
        transmit(command);
        return true;
    }

    /**
     * Frames and writes the packet; the pending data packet restarts its response timer.
     */
    void transmit(BaseCommand command) {
        sendCommand(frame(command.serializePlain()));
        if (command == currentCommand) {
            stopCommandTimer();
            startCommandTimer();
        }
    }

    /**
     * Raw bytes onto the link: queued for the BLE send thread, or written to the socket.
     */
    void sendCommand(byte[] bytes) {
        if (sendThread != null) {
            synchronized (bleSendLock) {
                sendThread.sendQueue.add(bytes);
                bleSendLock.notifyAll();
            }
            return;
        }
        OutputStream out = outputStream;
        if (out == null) {
            log("[sendCommand] no link");
            return;
        }
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            log("[sendCommand] " + e);
        }
    }

    /**
     * 0xAA, the packet with 0xAA, 0xBB and 0xCC each preceded by 0xCC, then 0xBB.
     */
    static byte[] frame(byte[] packet) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(SYNC_CODE);
        for (byte b : packet) {
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                stream.write(0xCC);
            }
            stream.write(b);
        }
        stream.write(0xBB);
        return stream.toByteArray();
    }

    /**
     * The packet inside a 0xAA ... 0xBB frame; a length-framed 0x55 frame is returned as it is.
     */
    static byte[] unframe(byte[] frame) {
        if (frame[0] != SYNC_CODE) {
            return frame;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 1; i < frame.length - 1; i++) {
            if (frame[i] == (byte) 0xCC && i + 1 < frame.length - 1) {
                i++;
            }
            stream.write(frame[i]);
        }
        return stream.toByteArray();
    }

    private void startCommandTimer() {
        int timeout = 1000;
        if (currentCommand instanceof DataPacket && ((DataPacket) currentCommand).getData() != null
                && ((DataPacket) currentCommand).getData().length > 200) {
            timeout = 1500;
        }
        commandTimer = new CommandRetryRunnable(this);
        handler.postDelayed(commandTimer, timeout);
    }

    void stopCommandTimer() {
        if (commandTimer != null) {
            handler.removeCallbacks(commandTimer);
            commandTimer = null;
        }
    }

    private void clearPending() {
        stopCommandTimer();
        currentCommand = null;
        pendingCode = -1;
    }

    byte getPendingCode() {
        return pendingCode;
    }

    /**
     * An answer to the pending packet, or any response with status 0xF1, ends the wait.
     */
    void onResponse(CommandResponse response) {
        if ((currentCommand != null && response.getCommandId() == currentCommand.getCommandId())
                || response.getStatus() == CommandResponse.RESPONSE_MARK) {
            clearPending();
        }
    }

    /**
     * The reader acknowledged and is still working: its response timer starts again.
     */
    void notifyResponseReceived() {
        if (currentCommand != null) {
            stopCommandTimer();
            startCommandTimer();
        }
    }

    /**
     * The reader sent a packet of its own, so nothing is waited for any more.
     */
    void notifyBusy() {
        clearPending();
    }

    // ---- receiving ----

    /**
     * From now on every packet received goes to this stream, framed as on the link, instead of the controller.
     */
    void startSession() {
        if (sessionInput == null) {
            try {
                PipedInputStream input = new PipedInputStream(DEFAULT_BUFFER_SIZE);
                sessionOutput = new PipedOutputStream(input);
                sessionInput = input;
            } catch (IOException e) {
                log("[startSession] " + e);
            }
        }
    }

    PipedInputStream getInputStream() {
        startSession();
        return sessionInput;
    }

    /**
     * A whole frame from the GATT callback; the receive thread handles it.
     */
    void handleFrame(byte[] frame) {
        synchronized (disconnectLock) {
            frames.add(frame);
            disconnectLock.notifyAll();
        }
    }

    /**
     * The first packet on an initializing link completes it. While a session is open every packet
     * goes to its stream; otherwise a checked response goes to the controller.
     */
    private void dispatch(byte[] packet) {
        if (initializing) {
            onInitialized();
            return;
        }
        PipedOutputStream out = sessionOutput;
        if (out != null) {
            try {
                out.write(frame(packet));
                out.flush();
            } catch (IOException e) {
                log("[dispatch] " + e);
            }
            return;
        }
        if (packet.length == 4 && packet[0] == CommandResponse.RESPONSE_MARK
                && Checksum.calculate(Arrays.copyOf(packet, 3)) == packet[3]) {
            controller.handleResponse(new CommandResponse(packet[1], packet[2]));
        } else {
            log("[dispatch] no session for " + HexUtil.toHexString(packet));
        }
    }

    /**
     * Reads the link's stream when it has one; otherwise handles the frames the GATT callback
     * queues until the link goes down.
     */
    class ReceiveThread extends Thread {
        @Override
        public void run() {
            InputStream input = linkInput;
            if (input != null) {
                readStream(input);
                return;
            }
            while (true) {
                byte[] frame;
                synchronized (disconnectLock) {
                    while (frames.isEmpty() && connected) {
                        try {
                            disconnectLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!connected) {
                        frames.clear();
                        return;
                    }
                    frame = frames.remove(0);
                }
                dispatch(unframe(frame));
            }
        }
    }

    private void readStream(InputStream input) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
        try {
            int count;
            while ((count = input.read(chunk)) > 0) {
                pending.write(chunk, 0, count);
                byte[] data = pending.toByteArray();
                int used = 0;
                while (used < data.length) {
                    int end = frameEnd(data, used);
                    if (end == 0) {
                        used++;
                    } else if (end < 0) {
                        break;
                    } else {
                        dispatch(unframe(Arrays.copyOfRange(data, used, end)));
                        used = end;
                    }
                }
                pending.reset();
                pending.write(data, used, data.length - used);
            }
        } catch (IOException e) {
            log("[readStream] " + e);
        }
        // only the manager's current link reports its end: an older link's reader can end later
        if (connected && receiveThread == Thread.currentThread()) {
            if (bluetoothGatt == null) {
                notifyEvent(NotifyID.NotifyOnBTv2Disconnected);
            } else {
                disconnect();
                controller.notifyBTDisconnectedV4();
            }
        }
    }

    /**
     * End of the frame starting at from; -1 while it is incomplete, 0 when no frame starts there.
     */
    private int frameEnd(byte[] data, int from) {
        if (lengthFramed && data[from] == 0x55) {
            if (data.length - from < 2) {
                return -1;
            }
            int end = from + (data[from + 1] & 0xFF) + 3;
            return end <= data.length ? end : -1;
        }
        if (data[from] != SYNC_CODE) {
            return 0;
        }
        for (int end = from + 1; end < data.length; end++) {
            if (data[end] == (byte) 0xBB) {
                int escapes = 0;
                for (int k = end - 1; k > from && data[k] == (byte) 0xCC; k--) {
                    escapes++;
                }
                if (escapes % 2 == 0) {
                    return end + 1;
                }
            }
        }
        return -1;
    }
}
