/*
 * Hands out one shared instance of each device API (encryption, printer, built-in scanner, PIN
 * pad, EMV kernel, serial port) and forwards each API's callbacks to a single controller listener.
 * Each getter builds its API on first use under a lock on the class and returns the cached object
 * after that. Most APIs are given this object as their listener, so their events come back to the
 * forwarding methods below. Those methods pass each event to the listener unchanged. The cached
 * APIs, context and listener are static, so every DeviceFactory instance shares them.
 */
package com.selderix.i9000s.api.device.factory;

import android.content.Context;
import android.device.serial.SerialPort;

import com.selderix.i9000s.api.Encrypt.EncryptApi;
import com.selderix.i9000s.api.Encrypt.EncryptListener;
import com.selderix.i9000s.api.InnerScanner.InnerScannerApi;
import com.selderix.i9000s.api.InnerScanner.InnerScannerListtener;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.SelderixDeviceControllerListener;
import com.selderix.i9000s.api.emvkernel.EmvKernelApi;
import com.selderix.i9000s.api.emvkernel.EmvKernelListener;
import com.selderix.i9000s.api.nfc.NfcApi;
import com.selderix.i9000s.api.pinpad.PinPadApi;
import com.selderix.i9000s.api.pinpad.PinPadListener;
import com.selderix.i9000s.api.printer.PrinterApi;
import com.selderix.i9000s.api.printer.PrinterListener;

import java.util.Hashtable;

/**
 * Routes callbacks from every device API created here to one SelderixDeviceControllerListener, so
 * callers implement a single listener instead of one per device.
 */
public class DeviceFactory implements EncryptListener, PrinterListener, InnerScannerListtener, PinPadListener, EmvKernelListener {
    /**
     * Static, so at most one instance of each API exists across all factories; volatile so the
     * unlocked null check in each getter sees a fully built object.
     */
    private static volatile EncryptApi mEncryptApi = null;
    private static volatile PrinterApi mPrinterApi = null;
    private static volatile InnerScannerApi mInnerScannerApi = null;
    private static volatile PinPadApi mPinPadApi = null;
    private static volatile EmvKernelApi mEmvKernelApi = null;
    private static volatile SerialPort mSerialPort = null;
    private static NfcApi mNfcApi = null;
    /**
     * Read only when an API is first created, so a later context change does not reach APIs that
     * already exist.
     */
    private static Context mContext = null;
    /**
     * Read by every forwarding method when each event arrives, not when the API was created, so
     * the most recently set listener gets all events.
     */
    private static SelderixDeviceControllerListener mSelderixDeviceControllerListener = null;

    /**
     * Each construction overwrites the shared context and listener, so a second factory takes over
     * the events of APIs that an earlier factory created. Passing a null listener makes every
     * forwarded event get dropped.
     */
    public DeviceFactory(Context context, SelderixDeviceControllerListener listener){
        mSelderixDeviceControllerListener = listener;
        mContext = context;
    }

    public EncryptApi getEncryptDevice(){
        // Double-checked locking: the first check avoids taking the lock once the API exists, and
        // the second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (mEncryptApi == null){
            synchronized (DeviceFactory.class){
                if (mEncryptApi == null){
                    // Passing this routes the API's results back through the forwarding methods
                    // below.
                    mEncryptApi = new EncryptApi(mContext, this);
                }
            }
        }

        return mEncryptApi;
    }

    public PrinterApi getPrinterDevice(){
        if (mPrinterApi == null){
            synchronized (DeviceFactory.class){
                if (mPrinterApi == null){
                    mPrinterApi = new PrinterApi(mContext, this);
                }
            }
        }

        return mPrinterApi;
    }

    public InnerScannerApi getInnerScannerDevice(){
        if (mInnerScannerApi == null){
            synchronized (DeviceFactory.class){
                if (mInnerScannerApi == null){
                    mInnerScannerApi = new InnerScannerApi(mContext, this);
                }
            }
        }

        return mInnerScannerApi;
    }

    public PinPadApi getPinPadDevice(){
        if (mPinPadApi == null){
            synchronized (DeviceFactory.class){
                if (mPinPadApi == null){
                    mPinPadApi = new PinPadApi(mContext, this);
                }
            }
        }

        return  mPinPadApi;
    }

    public EmvKernelApi getEmvDevice(){
        if (mEmvKernelApi == null){
            synchronized (DeviceFactory.class){
                if (mEmvKernelApi == null){
                    // Built without a context, unlike the other APIs created here.
                    mEmvKernelApi = new EmvKernelApi(this);
                }
            }
        }
        return mEmvKernelApi;
    }

    public SerialPort getSerialPortDevice(){
        if (mSerialPort == null){
            synchronized (DeviceFactory.class){
                if (mSerialPort == null){
                    // Gets no listener, so serial port events never pass through this class's
                    // callbacks.
                    mSerialPort = new SerialPort();
                }
            }
        }
        return  mSerialPort;
    }

    /**
     * EncryptListener
     * **/
    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
        // Each forwarding method uses this guard: with no listener set the event is discarded, not
        // queued, and the data table is handed on as the same object reference.
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnInjectSessionKeyResult(isSuccess,
                    data);
        }
    }

    @Override
    public void onReturnGetRsaPkResult(boolean isSuccess, Hashtable<String, String> data) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnGetRsaPkResult(isSuccess,
                    data);
        }
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnEncryptDataResult(isSuccess,
                    data);
        }
    }

    /**
     * PrinterListener
     * **/
    @Override
    public void onReturnPrintResult(SelderixDeviceController.PrintResult printResult) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnPrintResult(printResult);
        }
    }

    /**
     * InnerScannerListtener
     * **/
    @Override
    public void onReturnBarcode(boolean isSucess, Hashtable<String, String> data) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnBarcode(isSucess, data);
        }
    }

    /**
     * PinPadListener
     * **/
    @Override
    public void onReturnPinEntryResult(SelderixDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onReturnPinEntryResult(pinEntryResult, data);
        }
    }

    /**
     * EmvKernelListener
     * **/
    @Override
    public void onFindMagCard(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onFindMagCard(data);
        }
    }

    @Override
    public void onSwipeCardFail() {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onSwipeCardFail();
        }
    }

    @Override
    public void onFindICCard() {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onFindICCard();
        }
    }

    @Override
    public void onFindRFCard() {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onFindRFCard();
        }
    }

    /**
     * Timeout and cancel carry no data, so only the event itself is passed on.
     */
    @Override
    public void onTimeout() {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onTimeout();
        }
    }

    @Override
    public void onCanceled() {
        if (mSelderixDeviceControllerListener != null){
            mSelderixDeviceControllerListener.onCanceled();
        }
    }

    @Override
    public void requestTipsConfirm(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.requestTipsConfirm(data);
        }
    }

    @Override
    public void requestAidSelect(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.requestAidSelect(data);
        }
    }

    @Override
    public void onConfirmCardInfo(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.onConfirmCardInfo(data);
        }
    }

    @Override
    public void requestImportPin(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.requestImportPin(data);
        }
    }

    @Override
    public void requestUserAuth(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.requestUserAuth(data);
        }
    }

    /**
     * The listener gets the kernel's own table, so anything it changes in that table is visible to
     * whoever holds the same reference.
     */
    @Override
    public void onRequestOnline(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.onRequestOnline(data);
        }
    }

    @Override
    public void onTransResult(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.onTransResult(data);
        }
    }

    @Override
    public void onError(Hashtable<String, Object> data) {
        if (mSelderixDeviceControllerListener != null) {
            mSelderixDeviceControllerListener.onError(data);
        }
    }
}
