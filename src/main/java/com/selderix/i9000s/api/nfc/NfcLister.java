package com.selderix.i9000s.api.nfc;

import java.util.Hashtable;

/**
 * Callbacks for NFC card search and transactions. Each one reports its data as a Hashtable keyed
 * by strings, so callers must know the key names.
 */
public interface NfcLister {

    /**
     * 发现NFC卡片
     * @param cardInfo 卡片数据
     */
    void onFindNFCCard(Hashtable<String, Object> cardInfo);

    /**
     *NFC寻卡超时异常提示
     * @param timeout 超时提示
     */
    void onTimeoutNFC(Hashtable<String, Object> timeout);

    /**
     * 取消NFC寻卡异常提示
     * @param canceled 取消异常提示
     */
    void onCanceledNFC(Hashtable<String, Object> canceled);

    /**
     * NFC刷卡异常提示
     *
     * @param errMsg 异常提示内容
     */
    void onErrorNFC(Hashtable<String, Object> errMsg);

    /**
     * NFC交易提醒提示
     * @param messageInfo 提醒内容
     */
    void requestTipsConfirmNFC(Hashtable<String, Object> messageInfo);

    /**
     * 需要后台授权
     */
    void onRequestOnlineNFC(Hashtable<String, Object> onlineData);

    /**
     * 输入脱机密码
     */
    void requestImportPinNFC(Hashtable<String, Object> pinInfo);

    /**
     * NFC刷卡最后结果提示
     */
    void onTransResultNFC(Hashtable<String, Object> result);

}
