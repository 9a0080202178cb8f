/*
 * Connects a payment terminal's built-in card reader to the SDK's reader interface. SDK calls such
 * as start, requestInsertCard, startEMVTransaction and requestPin store settings in fields and
 * send commands to the device controller. The controller then calls back into this same object
 * (card found, PIN result, online request, transaction result), and those callbacks turn device
 * events into ReaderListener events. Most callbacks first check the shared isStopped flag and
 * return at once while stopped. A typical chip flow is start, then startEMVTransaction to store
 * the amount, then requestInsertCard, then onFindICCard runs the kernel, onRequestOnline asks the
 * listener on a worker thread, and onTransResult reports the outcome once.
 */
package ibox.pro.sdk.external.hardware.reader.selderix;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.SelderixDeviceControllerListener;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;

public class SelderixHandler implements IReaderHandler, SelderixDeviceControllerListener
{
	public static final String LogTag = "Selderix";

	/**
	 * Passed to the controller as a decimal string ("120") under the "pinEntryTimeout" key.
	 */
	private static final int PIN_ENTRY_TIMEOUT = 120;

	/**
	 * Created on the first getInstance call; later calls return the same object and ignore their
	 * arguments, including a different listener.
	 */
	private static SelderixHandler instance;

	public static SelderixHandler getInstance(Context context, ReaderListener readerListener) {
		if (instance == null) {
			instance = new SelderixHandler(context, readerListener);
		}
		return instance;
	}

	// The device controller instance
	private SelderixDeviceController selderixDeviceController = null;

	// The reader listener instance that we need to send events back to
	private volatile ReaderListener readerListener = null;

	/**
	 * Scale used to turn mAmount into an integer count of minor units before it is passed to the
	 * EMV kernel.
	 */
	private int decimalsCount = 2;

	private double mAmount = 0;

	/**
	 * Starts true so the first start() call gets past its guard; callbacks that arrive while it is
	 * true are dropped.
	 */
	private volatile boolean isStopped = true;

	/**
	 * Set by requestPin; PIN results reach the listener only while it is true.
	 */
	private volatile boolean isWaiting4Pin;

	/**
	 * Volatile because the online-request worker thread writes it too; once true, onTransResult
	 * sends no further result for the current transaction.
	 */
	private volatile boolean hasTransResult;

	private int waitingForCheckCard = 0;

	/**
	 * Card-found callbacks start the EMV kernel only while this is true; start() and
	 * initChipTransaction set it.
	 */
	private boolean shouldStartTransaction;

	/**
	 * Set when a swipe, chip transaction or online request begins, and cleared by
	 * finalizeTransaction.
	 */
	private boolean emvTransactionStarted;

	/**
	 * These three flags go to checkCard as "true"/"false" strings; acceptEMV is also checked again
	 * when a chip card is found.
	 */
	private boolean acceptSwipe = true; 	// default is yes

	private boolean acceptEMV = false;

	private boolean acceptNFC = false;

	private String mCurrency = null;

	private String mCurrencyName = null;

	private String mBatchData = null;

	/**
	 * Used from the online-request worker thread to parse the host response.
	 */
	private BerTlvParser berTlvParser = new BerTlvParser();


	/**
	 * Registers itself as the controller's listener, so every device callback below arrives on
	 * this object.
	 */
	public SelderixHandler(Context context, ReaderListener listener)
	{
		// Initialize the device controller and keep the handler
		this.selderixDeviceController = new SelderixDeviceController(context, this);

		// Set the reader listener instance
		this.setListener(listener);
	}

	/**
	 * Resets per-transaction state; clearing hasTransResult lets the next onTransResult be
	 * reported, and clearing mBatchData drops data from any earlier transaction.
	 */
	private void initChipTransaction(ChipTransactionType tType, double amount, String currencyCode, int decimalsCount)
	{
		// first set amount and currency info
		this.setAmount(tType, amount, currencyCode, decimalsCount);
		mBatchData = null;
		shouldStartTransaction = true;
		emvTransactionStarted = true;
		hasTransResult = false;
	}

	// *******************************************************************
	// Implement IReaderHandler interface methods
	// *******************************************************************
	@Override
	public void setAmount(ChipTransactionType type, double amount, String currencyCode, int decimalsCount)
	{
		if (PaymentController.DEBUG) {
			// Logs this.decimalsCount before the assignment below, so the logged value is the
			// previous one.
			Log.d(LogTag, "setAmount " + type + " " + amount + ", " + currencyCode + ", " + this.decimalsCount);
		}
		mAmount = amount;
		mCurrency = currencyCode;
		this.decimalsCount = decimalsCount;
	}

	@Override
	public void setListener(ReaderListener listener)
    {
		readerListener = listener;
	}

	@Override
	public void start()
	{
		// Repeated start calls do nothing until stop() runs; each real start turns NFC off again,
		// so setAcceptNFC(true) has to come after start.
		if (!this.isStopped) {
		    return;
        }
		acceptNFC = false;
		waitingForCheckCard = 0;
		shouldStartTransaction = true;

		this.isStopped = false;

		if (PaymentController.DEBUG) {
			Log.d(LogTag, "STARTED");
		}

		// Reports the connection state, and if connected reports init begin and successful end
		// right away, because no setup step runs here.
		if (this.readerListener != null) {
            boolean isConnected = this.isConnected();
            this.readerListener.onConnectionChanged(isConnected);
            if (isConnected) {
                this.readerListener.onStartInit();
                this.readerListener.onStopInit(true);
            }
        }

	}

	@Override
	public void stop()
	{
		if (this.isStopped) {
            return;
        }
		// stop checking card if we are in such process
		selderixDeviceController.cancelCheckCard();
		isStopped = true;
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "STOPPED");
		}
	}

	@Override
	public void resume()
	{
		this.start();
	}

	@Override
	public void pause()
	{
		this.stop();
	}

	@Override
	public boolean isConnected()
	{
        // Connected only when the device's manufacturer and model strings both match these values,
        // ignoring case; there is no link to check.
        return (Build.MANUFACTURER.equalsIgnoreCase("UBX") && Build.MODEL.equalsIgnoreCase("i9000S"));
	}

	@Override
	public void startAutoConfig() {
	}

	@Override
	public void requestPin()
	{
		if (isStopped) {
            return;
        }
		isWaiting4Pin = true;
		Hashtable<String, Object> pinData = new Hashtable<>();
		// Every value the controller receives here is a string or an enum, never a raw number.
		pinData.put("pinEntryTimeout", String.valueOf(PIN_ENTRY_TIMEOUT));
		pinData.put("keyUsage", SelderixDeviceController.EncryptionKeyUsage.PIN);
		selderixDeviceController.startPinEntry(pinData);
	}

	@Override
	public void cancelRequestPin()
	{
	}

	@Override
	public void requestInsertCard()
	{
		if (isStopped) {
            return;
        }

		Hashtable<String, Object> para = new Hashtable<>();

		para.put("supportMag", String.valueOf(acceptSwipe));
		para.put("supportIC", String.valueOf(acceptEMV));
		para.put("supportRF", String.valueOf(acceptNFC));
		// 30 * 1000 gives the string "30000".
		para.put("timeout", String.valueOf(30 * 1000));
		selderixDeviceController.checkCard(para);
		// The listener is told about waiting as soon as the command is sent, not when the device
		// confirms it.
		if (readerListener != null) readerListener.onWaitingForCard();
	}

	@Override
	public void startEMVTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount)
	{
		// The EMV and NFC start methods behave the same: they only store the amount and reset
		// state, and the kernel actually starts in onFindICCard or onFindRFCard.
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "StartEMVTransaction " + type);
		}

		// set amount and currency info
		initChipTransaction(type, amount, currencyCode, decimalsCount);
	}

	@Override
	public void startNFCTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount)
	{
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "StartEMVTransaction " + type);
		}

		// set amount and currency info
		initChipTransaction(type, amount, currencyCode, decimalsCount);
	}

	@Override
	public void finalizeTransaction()
	{
		emvTransactionStarted = false;
	}

	@Override
	public void setCurrencyName(String currencyName) {
		mCurrencyName = currencyName;
	}


	@Override
	public void setAcceptSwipe(boolean b) {
		acceptSwipe = b;
	}

	@Override
	public void setAcceptEMV(boolean b) {
		acceptEMV = b;
	}

	@Override
	public void setAcceptNFC(boolean b) {
		acceptNFC = b;
	}

	@Override
	public boolean isUSBSupported() {
		return false;
	}

	@Override
	public boolean isEMVSupported() {
		return true;
	}

	@Override
	public boolean isNFCSupported() {
		return true;
	}

	@Override
	public boolean isMultiInputSupported() {
		return true;
	}

	@Override
	public boolean canDetectChip() {
		return true;
	}

	@Override
	public boolean isWireless() {
		return false;
	}

	@Override
	public boolean isPinInputSupported() {
		return true;
	}

	/**
	 * Swipe asks for a signature, EMV does not, and NFC follows whatever EMV returns.
	 */
	@Override
	public boolean requestSignForSwipe() {
		return true;
	}

	@Override
	public boolean requestSignForEMV() {
		return false;
	}

	@Override
	public boolean requestSignForNFC() {
		return requestSignForEMV();
	}


	/**
	 * Generates a key pair on the device and then requests its public key; the result comes to
	 * onReturnGetRsaPkResult, which only logs it.
	 */
	public void startInject() {
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "startInject");
		}
		selderixDeviceController.generateRsaKey();
		selderixDeviceController.getRsaPK();

	}

	/**
	 * Sends the encrypted session key tagged as a DUKPT key; the outcome comes back through
	 * onReturnInjectSessionKeyResult.
	 */
	public void injectSessionKey(String eSK) {
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "injectSessionKey");
		}
		Hashtable<String, String>sendData = new Hashtable<>();
		sendData.put("KeyType", "DUKPT");
		sendData.put("encSK", eSK);
		selderixDeviceController.injectSessionKey(sendData);
	}

	@Override
	public void onReturnInjectSessionKeyResult(boolean success, Hashtable<String, String> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnInjectSessionKeyResult "+ success);
		}
	}

	@Override
	public void onReturnGetRsaPkResult(boolean success, Hashtable<String, String> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnGetRsaPkResult "+ success);
		}
	}

	@Override
	public void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnEncryptDataResult "+ success);
		}
	}

	public void onReturnPrintResult(SelderixDeviceController.PrintResult result) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnPrintResult "+ result);
		}
	}

	@Override
	public void onReturnBarcode(boolean b, Hashtable<String, String> resultData) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnBarcode "+ b + ", " + resultData);
		}
	}

	@Override
	public void onReturnPinEntryResult(SelderixDeviceController.PinEntryResult result, Hashtable<String, String> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onReturnPinEntryResult " + result);
		}

		// The entered PIN block goes back into the kernel, and the listener gets the KSN followed
		// directly by the PIN block.
		if (result == SelderixDeviceController.PinEntryResult.ENTERED)
		{
			Hashtable<String, Object> inData = new Hashtable<>();
			inData.put("epb", data.get("epb"));
			selderixDeviceController.importPin(inData);
			if (isWaiting4Pin && readerListener != null) {
				readerListener.onPinEntered(data.get("KSN") + data.get("epb"));
			}
		}
		else if (result == SelderixDeviceController.PinEntryResult.BYPASS) {
			Hashtable<String, Object> inData = new Hashtable<>();
			selderixDeviceController.importPin(inData);
			if (isWaiting4Pin && readerListener != null) {
				readerListener.onPinEntered("");
			}
		}
		else if (result == SelderixDeviceController.PinEntryResult.CANCEL) {
			if (isWaiting4Pin && readerListener != null) {
				readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
			}
		}
		else if (result == SelderixDeviceController.PinEntryResult.TIMEOUT) {
			if (isWaiting4Pin && readerListener != null) {
				readerListener.onPinTimeout();
			}
		}
	}

	@Override
	public void onFindMagCard(Hashtable<String, Object> cardData) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onFindMagCard");
		}

		// String.valueOf turns a missing key into "null"; with KSN "K", encTrack2 "T2" and
		// encTrack1 "T1" the listener receives "KT2;T1".
		emvTransactionStarted = true;
		if (readerListener != null) {
			String ksn = String.valueOf(cardData.get("KSN"));
			String encTrack2 = String.valueOf(cardData.get("encTrack2"));
			String encTrack1 = String.valueOf(cardData.get("encTrack1"));
			if (readerListener != null) {
                readerListener.onCardSwiped(ksn + encTrack2 + ";" + encTrack1);
            }
		}
	}

	@Override
	public void onSwipeCardFail() {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onSwipeCardFail");
		}

		if (readerListener != null) {
            readerListener.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
        }
		// After a bad swipe the card check is sent again, so the reader keeps waiting without the
		// caller having to act.
		this.requestInsertCard();
	}

	@Override
	public void onFindICCard() {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onFindICCard");
		}

		// is it allowed to use EMV transactions ?
		if (acceptEMV == false) {
			if (readerListener != null) readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
			return;
		}

		// do transaction only once if emv is allowed
		if ( shouldStartTransaction ) {
			if (readerListener != null) {
                readerListener.onEMVInserted();
            }
			hasTransResult = false;
			Hashtable<String, Object> inData = new Hashtable<>();
			inData = new Hashtable<String, Object>();
			inData.put("cardType", "IcCard");
			inData.put("currencyCode", mCurrency);
			// !!! amount should be in cents !!!
			inData.put("Amount", BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().intValue());
			inData.put("cashbackAmount", "0");
			inData.put("checkCardTimeout", "30");
			selderixDeviceController.processEmvKernel(inData);
		}
	}

	@Override
	public void onFindRFCard() {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onFindRFCard");
		}

		if ( shouldStartTransaction ) {
			if (readerListener != null) {
                readerListener.onNFCDetected();
            }
			hasTransResult = false;
			Hashtable<String, Object> inData = new Hashtable<>();
			inData = new Hashtable<String, Object>();
			inData.put("cardType", "NfcCard");

			// !!! amount should be in cents !!!
			inData.put("Amount", BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().intValue());
			// The currency code string is read as hex, so "0643" becomes 0x643 = 1603; a null or
			// non-hex code throws NumberFormatException here.
			inData.put("TransCurrCode", Integer.parseInt(mCurrency, 16));
			inData.put("AountBack", 0);
			inData.put("AccountType", 1);
			inData.put("cashbackAmount", "0");
			inData.put("checkCardTimeout", "30");
			selderixDeviceController.processEmvKernel(inData);
		}
	}

	@Override
	public void onTimeout() {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onTimeout");
		}
	}

	@Override
	public void onCanceled() {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onCanceled");
		}
	}

	@Override
	public void requestTipsConfirm(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "requestTipsConfirm "+ data);
		}
	}

	@Override
	public void requestAidSelect(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "requestAidSelect "+ data);
		}
	}

	@Override
	public void onConfirmCardInfo(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onConfirmCardInfo ");
		}
		// just confirming
		selderixDeviceController.importConfirmCardInfoRes(true);
	}

	@Override
	public void requestImportPin(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "requestImportPin ");
		}

		// A kernel PIN request starts PIN entry on the device and then tells the listener a PIN is
		// being requested.
		this.requestPin();
		if (readerListener != null) {
            readerListener.onPinRequest();
        }
	}

	@Override
	public void requestUserAuth(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "requestUserAuth ");
		}
	}

	@Override
	public void onRequestOnline(final Hashtable<String, Object> params) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onRequestOnline ");
		}

		emvTransactionStarted = true;
		// The listener's onProcessOnline call runs on its own thread so this callback returns at
		// once; the kernel is answered later through importOnlineResp.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() {

				String result = null;
				String respCode = null;
				try {
					// The request is the KSN string followed directly by the encrypted field 55
					// string; null params give a null request.
					String strRequestData = (params == null) ? null : (String.valueOf(params.get("strKsn")) + String.valueOf(params.get("strEnField55")));
					result = (readerListener == null) ? null : readerListener.onProcessOnline(strRequestData);
					if (PaymentController.DEBUG) {
						Log.d(LogTag, "RequestOnlineResult: "+ result);
					}

					if (result != null && result.trim().length() > 0) {
						// we should parse data to obtain 8A tag value and set it as response
						BerTlvs tlv = berTlvParser.parse(Utils.hexStringToByteArray(result));
						BerTlv tag8A = tlv.find(new BerTag(0x8A));
						respCode = tag8A.getTextValue();

					} else {
						// An empty reply ends the transaction with ERROR, and marking the result
						// as sent stops a later onTransResult from reporting again.
						hasTransResult = true;
						if (readerListener != null) {
                            readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                        }
					}

				}
				catch (Exception ex){
					ex.printStackTrace();
					hasTransResult = true;
					if (readerListener != null) {
                        readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
                    }
				}

				// If stop() ran while the listener was working, the kernel is not answered;
				// otherwise it is answered even after an error, with a null response code.
				if (isStopped) {
                    return;
                }

				selderixDeviceController.importOnlineResp(true, respCode, null);
			}
		});

		t.start();
	}

	@Override
	public void onTransResult(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onTransResult " + data);
		}

		// Only the first result per transaction is reported: "approval", "abort" and "deny" map to
		// APPROVED, CANCEL and DECLINED, and any other value maps to ERROR.
		if (readerListener != null && !hasTransResult)
		{
			hasTransResult = true;
			// Data without a "result" key still counts as the reported result, yet no event
			// reaches the listener.
			if (data != null && data.containsKey("result"))
			{
				String result = String.valueOf(data.get("result"));
				if (result.equalsIgnoreCase("approval")) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, null);
				} else if (result.equalsIgnoreCase("abort")) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.CANCEL, null);
				} else if (result.equalsIgnoreCase("deny")) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.DECLINED, null);
				} else {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}

		}
	}

	@Override
	public void onError(Hashtable<String, Object> data) {
		if (isStopped) {
            return;
        }
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "onError " + data);
		}
	}
}
