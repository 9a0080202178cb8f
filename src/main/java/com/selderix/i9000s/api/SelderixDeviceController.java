/*
 * Acts as one entry point that forwards calls to device objects obtained from a DeviceFactory:
 * encryption, printing, the camera barcode scanner, PIN pad, EMV kernel and a serial port. All
 * state is static, so every instance shares the same factory and device objects; the first
 * construction builds the factory and fetches the devices, and later constructions only replace
 * the stored context and listener. Many methods are void and simply delegate, while the listener
 * interface declares the callbacks that carry results, with some of the nested enums as their
 * parameter types.
 */
package com.selderix.i9000s.api;

import android.content.Context;
import android.device.serial.SerialPort;
import android.graphics.Bitmap;

import com.selderix.i9000s.api.Encrypt.EncryptApi;
import com.selderix.i9000s.api.InnerScanner.InnerScannerApi;
import com.selderix.i9000s.api.device.factory.DeviceFactory;
import com.selderix.i9000s.api.emvkernel.EmvKernelApi;
import com.selderix.i9000s.api.nfc.NfcApi;
import com.selderix.i9000s.api.pinpad.PinPadApi;
import com.selderix.i9000s.api.printer.PrinterApi;
import com.selderix.i9000s.api.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class SelderixDeviceController {

	/**
	 * Null until the first constructor call; once set, it stops later constructors from building a
	 * second factory or fetching devices again.
	 */
	public static DeviceFactory mDeviceFactory = null;
	private static Context mContext = null;
	/**
	 * Overwritten by every constructor call, so it holds the listener of the most recent instance,
	 * while the factory keeps the one from the first.
	 */
	public static SelderixDeviceControllerListener mSelderixDeviceControllerListener = null;

	/**
	 * These are filled once by createDevices and shared by all instances; the delegating methods
	 * below dereference them directly.
	 */
	private static EncryptApi mEncryptApi = null;
	private static PrinterApi mPrinterApi = null;
	private static InnerScannerApi mInnerScannerApi = null;
	private static PinPadApi mPinPadApi = null;
	private static EmvKernelApi mEmvKernelApi = null;
	private static SerialPort mSerialPort = null;
	private static NfcApi mNfcApi = null;

	public static final int MEG_CMD_STARTPRINT = 1;

	public enum EncryptionMethod {
		DUKPT_EN, MAC_ANSI_X9_19, MAC_CBC;
	};

	public enum EncryptionPaddingMethod {
		ZERO_PADDING, PKCS7;
	};

	public enum EncryptionKeyUsage {
		MSR, PIN, EMV;
	};

	/**
	 * Type of the result passed to the listener's onReturnPinEntryResult.
	 */
	public enum PinEntryResult {
		ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_PIN_LENGTH, INCORRECT_PIN;
	}

	/**
	 * Type of the result passed to the listener's onReturnPrintResult.
	 */
	public enum PrintResult {
		SUCCESS, NO_PAPER_OR_COVER_OPENED, PRINTER_LOW_POWER, OVERHEAT, PRINTER_ERROR, ERROR_BUSY;
	}

	public enum FrontSizeType {
		FONT_SIZE_LARGE, FONT_SIZE_MIDDLE, FONT_SIZE_SMALL;
	}

	public enum FrontBoldType {
		FONT_SIZE_1, FONT_SIZE_0;
	}

	public enum FrontalignType {
		ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT;
	}

	public enum BarcodeType {
		Type128, Type39;
	}

	/**
	 * Selects the camera for startBarcodeReader and stopBarcodeReader.
	 */
	public enum CameraType {
		FRONT, BEHIND;
	}

	public enum Error {
		INPUT_INVALID, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, CASHBACK_NOT_SUPPORTED, COMM_ERROR, CRC_ERROR, TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_BUSY, COMM_LINK_UNINITIALIZED, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, FAIL_TO_START_AUDIO, VOLUME_WARNING_NOT_ACCEPTED, BTV4_NOT_SUPPORTED, FAIL_TO_START_BT, AUDIO_PERMISSION_DENIED, BLUETOOTH_PERMISSION_DENIED, BLUETOOTH_LOCATION_PERMISSION_DENIED, SERIAL_PERMISSION_DENIED, USB_DEVICE_PERMISSION_DENIED, USB_DEVICE_NOT_FOUND, USB_NOT_SUPPORTED, FAIL_TO_START_SERIAL, HARDWARE_NOT_SUPPORTED, PCI_ERROR, UNKNOWN;
	}

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum CheckCardMode {
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY;
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL;
	}

	public enum CurrencyCharacter {
	}

	public enum AmountInputType {
		AMOUNT_ONLY, CASHBACK_ONLY, AMOUNT_AND_CASHBACK;
	}

	public enum CardScheme {
		VISA, MASTER, UNIONPAY,
	}

	public enum CheckCardResult {
		NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY;
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCELED, TIMEOUT, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, NO_EMV_APPS, ICC_CARD_REMOVED, CARD_SCHEME_NOT_MATCHED, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, SELECT_APP_FAIL, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED;
	}

	public enum TerminalSettingStatus {
		SUCCESS, INVALID_TLV_FORMAT, TAG_NOT_FOUND, INVALID_LENGTH, BOOTLOADER_NOT_SUPPORTED, TAG_NOT_ALLOWED_TO_ACCESS, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE;
	}

	public enum DisplayText {
		APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, REMOVE_CARD, USE_MAG_STRIPE, TRY_AGAIN, PRESENT_CARD, PROCESSING, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, APPROVED_PLEASE_SIGN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, REFER_TO_YOUR_PAYMENT_DEVICE, PRESENT_CARD_AGAIN, LAST_PIN_TRY, TRANSACTION_TERMINATED, SELECT_ACCOUNT, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED, NO_EMV_APPS;
	}

	public enum AccountSelectionResult {
		SUCCESS, CANCEL, TIMEOUT, INVALID_SELECTION;
	}

	public enum PinEntrySource {
		PHONE, KEYPAD;
	}

	public enum NfcCardType {
		MasterCard, VisaCard;
	}

	public enum NfcTransResult {
		APPROVAL, DECLINE, ABORT, OFF_LINE_APPROVAL, OTHER_INTERFACES, RETRY, ERR;
	}

	/**
	 * The context and listener are stored on every call, but only the first call passes them to
	 * DeviceFactory, and only then are devices created.
	 */
	public SelderixDeviceController(Context mcontext,
			SelderixDeviceControllerListener listener) {
		mContext = mcontext;
		mSelderixDeviceControllerListener = listener;

		if (null == mDeviceFactory) {
			mDeviceFactory = new DeviceFactory(mContext, listener);
			createDevices();
		}
	}

	/**
	 * Runs only right after the factory is created; the null guards keep any device field that is
	 * already set.
	 */
	private void createDevices() {
		if (null == mEncryptApi) {
			mEncryptApi = mDeviceFactory.getEncryptDevice();
		}
		if (null == mPrinterApi) {
			mPrinterApi = mDeviceFactory.getPrinterDevice();
		}
		if (null == mInnerScannerApi) {
			mInnerScannerApi = mDeviceFactory.getInnerScannerDevice();
		}
		if (null == mPinPadApi) {
			mPinPadApi = mDeviceFactory.getPinPadDevice();
		}
		if (null == mEmvKernelApi) {
			mEmvKernelApi = mDeviceFactory.getEmvDevice();
		}
		if (null == mSerialPort) {
			mSerialPort = mDeviceFactory.getSerialPortDevice();
		}
	}

	/**
	 * @return the API version
	 */
	public String GetApiVersion() {
		// Fixed string, independent of the devices.
		return "1.0.7";
		
	}

	/**
	 * initialize to generate an RSA key pair
	 * 
	 * @return int
	 */
	public int generateRsaKey() {
		return mEncryptApi.generateRsaKey();
	}

	/**
	 * injectSessionKey for Mdk/pin
	 */
	public void injectSessionKey(Hashtable<String, String> DataSt40) {
		mEncryptApi.injectSessionKey(DataSt40);
	}

	/**
	 * encrypt the sensitive data
	 * 
	 * @return String encrypt data
	 */
	public String RsaPkEncrypt(String strData) {
		// Goes through the class-level EncryptApi method rather than the mEncryptApi instance used
		// by the other encryption calls.
		return EncryptApi.RsaPkEncrypt(strData);
	}

	/**
	 * get the ks public key
	 */
	public void getRsaPK() {
		mEncryptApi.getRsaPK();
	}

	/**
	 * encrypt the sensitive data
	 * 
	 * @param settingsTable
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> settingsTable) {
		mEncryptApi.encryptDataWithSettings(settingsTable);
	}

	/**
	 * 
	 * Print String
	 * 
	 * @param PrintDataSt50
	 *            utf-8:汉子
	 */
	public void printText(Hashtable<String, Object> PrintDataSt50) {
		mPrinterApi.printText(PrintDataSt50);
	}

	/**
	 * 打印输出空白行
	 * 
	 * @param line
	 *            空白行
	 */
	public void printFeedLine(int line) {
		mPrinterApi.feedLine(line);
	}

	/**
	 * 打印条码
	 * 
	 * @param PrintDataSt50
	 *            要打印的条码数据
	 */
	public void printBarCode(Hashtable<String, Object> PrintDataSt50) {
		mPrinterApi.printBarCode(PrintDataSt50);
	}

	public void printImage(Bitmap bitmap) {
		mPrinterApi.printImage(bitmap);
	}

	/**
	 * 打印输出
	 */
	public void printExcute() {
		mPrinterApi.printExcute();
	}

	/**
	 * start 扫描二维码
	 * 
	 * @param cameraType Camera Type(BEHIND or FRONT)
	 */
	public void startBarcodeReader(CameraType cameraType) {

		// Passes the chosen camera straight through to the scanner object.
		mInnerScannerApi.startBarcodeReader(cameraType);
	}

	/**
	 * stop 扫描二维码
	 */
	public void stopBarcodeReader(CameraType cameraType) {
		mInnerScannerApi.stopBarcodeReader(cameraType);
	}

	/**
	 * start PinPadApi
	 * 
	 * @param data
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		mPinPadApi.startPinEntry(data);
	}

	// ------ Serial Port ------
	public int serialOpen(int br) {
		// -1 is returned when open throws IOException; otherwise the value from SerialPort.open is
		// passed back as is.
		int res = -1;

		try {
			res = mSerialPort.open(br);
		} catch (IOException e) {
			e.printStackTrace();

			LogUtils.e("mSerialPort.open err=" + e.toString());
		}

		return res;
	}

	public int serialClose() {
		return mSerialPort.close();
	}

	/**
	 * Both stream getters use the same shared SerialPort as serialOpen and serialClose, so any
	 * instance reads and writes the one port.
	 */
	public InputStream serialGetInputStream() {
		return mSerialPort.getInputStream();
	}

	public OutputStream serialGetOutputStream() {
		return mSerialPort.getOutputStream();
	}

	// ----- EMV -----

	public void checkCard(Hashtable<String, Object> tableValue) {
		mEmvKernelApi.checkCard(tableValue);
	}
	
	public void cancelCheckCard() {
		mEmvKernelApi.cancelCheckCard();
	}

	/**
	 * This and the import methods below all go to the same mEmvKernelApi, so they act on one
	 * shared kernel whichever instance calls them; the booleans returned come straight from that
	 * object.
	 */
	public void processEmvKernel(Hashtable<String, Object> param) {
		mEmvKernelApi.processEmvKernel(param);
	}

	public void abortEmvKernel() {
		mEmvKernelApi.abortEmvKernel();
	}

	public boolean importAidSelectRes(int appIndex) {
		return mEmvKernelApi.importAidSelectRes(appIndex);
	}

	public boolean importConfirmCardInfoRes(boolean confirm) {
		return mEmvKernelApi.importConfirmCardInfoRes(confirm);
	}

	public boolean importPin(Hashtable<String, Object> pinBlock) {
		return mEmvKernelApi.importPin(pinBlock);
	}

	public boolean importUserAuthRes(boolean userAuth) {
		return mEmvKernelApi.importUserAuthRes(userAuth);
	}

	/**
	 * Passes the approval flag and both strings unchanged to the kernel.
	 */
	public void importOnlineResp(boolean isApprovalExternalAuthed,
			String strCode, String strIc55) {
		mEmvKernelApi.importOnlineResp(isApprovalExternalAuthed, strCode, strIc55);
	}

	/**
	 * updateAID and updateCAPK take a table, while clearAID and clearCapk take a card type string;
	 * all four hand their argument to the kernel unchanged.
	 */
	public boolean updateAID(Hashtable<String, Object> aidTable) {
		return mEmvKernelApi.updateAID(aidTable);
	}

	public void clearAID(String strCardType) {
		mEmvKernelApi.clearAID(strCardType);
	}

	public boolean updateCAPK(Hashtable<String, Object> capkTable) {
		return mEmvKernelApi.updateCAPK(capkTable);
	}

	public void clearCapk(String strCardType) {
		mEmvKernelApi.clearCapk(strCardType);
	}

	/**
	 * The string is forwarded unchanged and the kernel's boolean is returned.
	 */
	public boolean setTerminalCapabilities9F33ForIc(String str9F33) {
		return mEmvKernelApi.setTerminalCapabilities9F33ForIc(str9F33);
	}
}
