/*
 * Callbacks the app implements to follow a transaction: card detection, kernel prompts such as AID
 * choice, PIN or confirmation, an online request, the final result and errors. EmvKernelApi builds
 * every Hashtable passed in, mostly with string values.
 */
package com.selderix.i9000s.api.emvkernel;

import java.util.Hashtable;

public interface EmvKernelListener {
    /**
     * 刷卡事件
     *
     * @param MagData 银行卡数据
     */
    void onFindMagCard(Hashtable<String, Object> MagData);

    void onSwipeCardFail();

    void onFindICCard();

    void onFindRFCard();

    void onTimeout();

    void onCanceled();

    void requestTipsConfirm(Hashtable<String, Object> MsgData);

    void requestAidSelect(Hashtable<String, Object> aidsData);

    void onConfirmCardInfo(Hashtable<String, Object> cardInfoData);

    void requestImportPin(Hashtable<String, Object> inputPinData);

    void requestUserAuth(Hashtable<String, Object> UserAuthData);

    void onRequestOnline(Hashtable<String, Object> OnlineData);

    void onTransResult(Hashtable<String, Object> resultData);

    void onError(Hashtable<String, Object> errData);
}
