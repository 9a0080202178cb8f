/*
 * Declares the callbacks the device layer uses to report back to the app: results of encryption,
 * printing, barcode scanning and PIN entry, card detection events, and EMV steps that request
 * input or report an outcome. Most payloads travel as Hashtables, while print and PIN results use
 * enums nested in SelderixDeviceController.
 */
package com.selderix.i9000s.api;

import java.util.Hashtable;

/**
 * Callbacks for the controller. The listener given to the first SelderixDeviceController goes to
 * DeviceFactory. Each constructor call also stores its own listener in the static
 * mSelderixDeviceControllerListener.
 */
public interface SelderixDeviceControllerListener {

	public void onReturnInjectSessionKeyResult(
			boolean isSuccess, Hashtable<String, String> msg);

	public void onReturnGetRsaPkResult(
			boolean isSuccess, Hashtable<String, String> msg);

	public void onReturnEncryptDataResult(
			boolean isSuccess, Hashtable<String, String> msg);

	/**
	 * PrintResult ranges from SUCCESS to device conditions such as NO_PAPER_OR_COVER_OPENED,
	 * OVERHEAT and ERROR_BUSY.
	 */
	public void onReturnPrintResult(SelderixDeviceController.PrintResult result);

	public void onReturnBarcode(
			boolean isSuccess, Hashtable<String, String> msg);

	public void onReturnPinEntryResult(
			SelderixDeviceController.PinEntryResult result, Hashtable<String, String> msg);

	public void onFindMagCard(Hashtable<String, Object> msg);

	public void onSwipeCardFail();

	public void onFindICCard();

	public void onFindRFCard();

	public void onTimeout();

	public void onCanceled();
	
	public void requestTipsConfirm(final Hashtable<String, Object> tips);

	public void requestAidSelect(final Hashtable<String, Object> aidsList);

	public void onConfirmCardInfo(final Hashtable<String, Object> cardInfo);

	public void requestImportPin(Hashtable<String, Object> tips);

	public void requestUserAuth(Hashtable<String, Object> tips);

	public void onRequestOnline(Hashtable<String, Object> tips);

	public void onTransResult(Hashtable<String, Object> result);

	public void onError(Hashtable<String, Object> result);

}
