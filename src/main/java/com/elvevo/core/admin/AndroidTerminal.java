package com.elvevo.core.admin;

import android.content.Context;
import android.util.Log;

import com.elvevo.core.BBPosDevice;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceEnum;

import java.util.List;
import java.util.Map;

/**
 * Class: AndroidTerminal
 *
 * The payment core's terminal and its start: an app creates one with its settings, currency,
 * mode and a TerminalListener, then connects the reader and runs sales through it. The core
 * reports to the app through the send... calls, which hand on to the listener; the app answers
 * the calls that wait for it (host, signature, application or reader choice) through this class.
 */
public class AndroidTerminal {
    static final String TAG = "AndroidTerminal";

    /**
     * What the embedding app is told. onSaleOnline asks the app to authorise the sale at its host
     * and answer with sendSaleResponse.
     */
    public interface TerminalListener {
        void onUserMessage(CoreMessage message);

        void onDeviceError(CoreDeviceError error);

        void onDeviceReady(Map<String, Object> deviceInfo);

        void onDeviceDisconnected(DeviceEnum device);

        void onDeviceInfo(Map<String, Object> deviceInfo);

        void onAutoConfigProgress(String percent);

        void onSelectApplicationRequired(List<String> applications);

        void onSelectBluetoothRequired(List<String> deviceNames);

        void onConnectionError(String message);

        void onSaleOnline(CoreSale sale);

        void onSignatureRequired(CoreSale sale);

        void onTransactionFinished(CoreSaleResponse response);

        void onReversalRequired(CoreReversal reversal);

        void onSecureCardRead(CoreSecureCard secureCard);
    }

    private final CoreSettings settings;
    private final CoreCurrency currency;
    private final CoreMode mode;
    private final TerminalListener listener;
    private final BBPosDevice device;

    public AndroidTerminal(Context context, CoreSettings settings, CoreCurrency currency, CoreMode mode, TerminalListener listener) {
        this.settings = settings;
        this.currency = currency;
        this.mode = mode;
        this.listener = listener;
        this.device = new BBPosDevice(context, this);
    }

    public CoreSettings getSettings() {
        return settings;
    }

    public CoreCurrency getCurrency() {
        return currency;
    }

    public CoreMode getMode() {
        return mode;
    }

    // ---- calls of the app ----

    public void connectAudio() {
        device.connectAudio();
    }

    public void startAudioAutoConfig() {
        device.startAudioAutoConfig();
    }

    /** address: the stored reader's address, or null to let the user pick one by name. */
    public void connectBluetooth(String address) {
        device.connectBluetooth(address);
    }

    public void selectBluetoothDevice(String name) {
        device.selectBluetoothDevice(name);
    }

    public void requestDeviceInfo() {
        device.requestDeviceInfo();
    }

    /** Starts a sale on the reader; the core also resends a sale through here. */
    public void sendSale(CoreSale sale, boolean moto) {
        device.startSale(sale, moto);
    }

    public void selectApplication(int index) {
        device.selectApplication(index);
    }

    public void signatureCaptured() {
        device.signatureCaptured();
    }

    /** The host's answer to onSaleOnline. */
    public void sendSaleResponse(CoreSaleResponse response) {
        device.onlineResponse(response);
    }

    public void cancelTransaction() {
        device.cancelTransaction();
    }

    public void readSecureCard() {
        device.readSecureCard();
    }

    public void printReceipts(List<byte[]> receipts) {
        device.printReceipts(receipts);
    }

    // ---- reports of the core ----

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void sendUserMessages(CoreMessage message) {
        listener.onUserMessage(message);
    }

    public void sendDeviceError(CoreDeviceError error) {
        listener.onDeviceError(error);
    }

    public void sendDeviceReady(Map<String, Object> deviceInfo) {
        listener.onDeviceReady(deviceInfo);
    }

    public void sendDeviceDisconnected(DeviceEnum device) {
        listener.onDeviceDisconnected(device);
    }

    public void sendDeviceInfo(Map<String, Object> deviceInfo) {
        listener.onDeviceInfo(deviceInfo);
    }

    public void sendAutoConfigProgressUpdate(String percent) {
        listener.onAutoConfigProgress(percent);
    }

    public void sendSelectApplicationRequired(List<String> applications) {
        listener.onSelectApplicationRequired(applications);
    }

    public void sendSelectBluetoothRequired(List<String> deviceNames) {
        listener.onSelectBluetoothRequired(deviceNames);
    }

    public void sendConnectionError(String message) {
        listener.onConnectionError(message);
    }

    public void sendSaleOnline(CoreSale sale) {
        listener.onSaleOnline(sale);
    }

    public void sendSignatureRequired(CoreSale sale) {
        listener.onSignatureRequired(sale);
    }

    public void sendTransactionFinished(CoreSaleResponse response) {
        listener.onTransactionFinished(response);
    }

    public void sendReversalRequired(CoreReversal reversal) {
        listener.onReversalRequired(reversal);
    }

    public void onCompleteReadSecureCard(CoreSecureCard secureCard) {
        listener.onSecureCardRead(secureCard);
    }
}
