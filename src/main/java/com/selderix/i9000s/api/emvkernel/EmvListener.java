/*
 * Callbacks through which EmvKernelLogic passes on kernel events. They cover card detection,
 * requests for cardholder input, the online request, the final result and errors; both of its
 * error paths arrive at onError.
 */
package com.selderix.i9000s.api.emvkernel;

import java.util.Hashtable;

public interface EmvListener {
    void onFindMagCard(Hashtable<String, Object> data);

    void onSwipeCardFail();

    void onFindICCard();

    void onFindRFCard();

    void onTimeout();

    void onCanceled();

    void requestTipsConfirm(String msg);

    void requestAidSelect(int times, String[] aids);

    void onConfirmCardInfo(String cardInfo);

    void requestImportPin(int type, boolean lasttimeFlag, String amt);

    void requestUserAuth(int certype, String certnumber);

    void onRequestOnline(String strKsn, String strEnField);

    void onTransResult(byte result);

    void onError(String strErr);
}
