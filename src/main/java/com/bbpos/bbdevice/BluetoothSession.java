package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;

/**
 * State of the Bluetooth link to one reader: the optional identity check of a connect (the
 * connected callback waits for the device info, whose bID must match the expected one), the status
 * word the bridge read at connect, the reader's ids, why a connect attempt failed, and the EMV
 * request held while the SPoC secure channel is being reset.
 */
final class BluetoothSession {

    private final BBDeviceController controller;

    // identity check requested for this connect, and the bID expected
    private boolean enabled;
    private String address = "";
    private BluetoothDevice pendingDevice;

    // bits 1-2 and bit 0 of the bridge status at connect; flagged: the reader asks for SPoC setup
    private int statusCode;
    private int statusFlag;
    private boolean flagged;

    private String bid = "";
    private String serialNumber = "";

    // failed connect attempt: identity mismatch or aborted prefetch, with the text to report
    private boolean mismatch;
    private String mismatchMessage = "";
    private boolean aborted;
    private String errorMessage = "";

    private Hashtable<String, Object> pendingCommand;

    BluetoothSession(BBDeviceController controller) {
        this.controller = controller;
    }

    /** Ends a connect attempt or a link: everything but the reader status returns to its start. */
    synchronized void reset() {
        enabled = false;
        address = "";
        pendingDevice = null;
        bid = "";
        serialNumber = "";
        mismatch = false;
        mismatchMessage = "";
        aborted = false;
        errorMessage = "";
        pendingCommand = null;
    }

    /** A SPoC command was sent: the request held for it and the SPoC setup flag are dropped. */
    synchronized void clear() {
        pendingCommand = null;
        flagged = false;
    }

    /** No SPoC controller: the link keeps no SPoC state at all. */
    synchronized void close() {
        clear();
        statusCode = 0;
        statusFlag = 0;
    }

    /** An error ended the current command: the held request and the identity check stop. */
    synchronized void cancelSession() {
        pendingCommand = null;
        enabled = false;
        pendingDevice = null;
    }

    synchronized void clearPendingRequest() {
        pendingCommand = null;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    synchronized void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    synchronized boolean isAwaitingDevice() {
        return enabled;
    }

    /** True while the connected device is held until its device info arrives. */
    synchronized boolean isPrefetchActive() {
        return enabled && pendingDevice != null;
    }

    synchronized void setPendingDevice(BluetoothDevice device) {
        pendingDevice = device;
    }

    /** The device whose connect is reported once the identity check has passed. */
    synchronized BluetoothDevice getConnectMessage() {
        return pendingDevice;
    }

    synchronized void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    synchronized int getStatusCode() {
        return statusCode;
    }

    synchronized void setStatusFlag(int statusFlag) {
        this.statusFlag = statusFlag;
    }

    synchronized int getStatusFlag() {
        return statusFlag;
    }

    /** The reader status word again (code in bits 1-2, flag in bit 0); odd values route EMV through SPoC. */
    synchronized int getMode() {
        return (statusCode << 1) | statusFlag;
    }

    synchronized void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    synchronized boolean needsSpocProvisioning() {
        return flagged;
    }

    synchronized void setNeedsSpoc(boolean needsSpoc) {
        flagged = needsSpoc;
    }

    synchronized void setBid(String bid) {
        this.bid = bid == null ? "" : bid;
    }

    synchronized String getBid() {
        return bid;
    }

    /** The bID the connect expects (the address handed to connectBTDevice). */
    synchronized String getAltBid() {
        return address;
    }

    synchronized void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    synchronized String getSerialNumber() {
        return serialNumber;
    }

    /** The awaited device info arrived: the wait ends and the reader's ids are taken from it. */
    synchronized void setDeviceInfo(Hashtable<String, String> deviceInfo) {
        enabled = false;
        if (deviceInfo.containsKey("bID")) {
            setBid(deviceInfo.get("bID"));
        }
        if (deviceInfo.containsKey("serialNumber")) {
            setSerialNumber(deviceInfo.get("serialNumber"));
        }
    }

    synchronized void setMismatch(boolean mismatch) {
        this.mismatch = mismatch;
    }

    synchronized void setMismatchMessage(String message) {
        mismatchMessage = message;
    }

    synchronized void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    synchronized void setErrorMessage(String message) {
        errorMessage = message;
    }

    /** The connect attempt ended in a mismatch or an abort, so its disconnect is a start failure. */
    synchronized boolean isStartFailed() {
        return mismatch || aborted;
    }

    synchronized String getFailureMessage() {
        return mismatch ? mismatchMessage : errorMessage;
    }

    synchronized Hashtable<String, Object> getCommandBuffer() {
        return pendingCommand;
    }

    synchronized void setPendingCommand(Hashtable<String, Object> command) {
        pendingCommand = command;
    }

    /** The session token handed to SPoC provisioning: the vendor token of initSession. */
    String getSessionToken() {
        return controller.getDeviceId();
    }
}
