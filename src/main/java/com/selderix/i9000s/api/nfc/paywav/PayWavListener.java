package com.selderix.i9000s.api.nfc.paywav;

/**
 * PayWave wav 交易流程的监听处理类
 */
public interface PayWavListener {

    /**
     * PayWave 流程中的提示信息
     */
    void requestTipsConfirmWav(String msg);

    /**
     * 执行联机交易需要的回调函数
     *
     * @param nfcField 联机数据
     */
    void onRequestOnlineWav(byte[] nfcField);

    /**
     * 请求输入密码
     *
     * @param type          密码类型
     * @param lasttimeFlag  是否最后一次输入的标识
     * @param amt           内核传出的提示信息
     */
    void requestImportPinWav(int type, int lasttimeFlag, String amt);

    /**
     * 交易结果通知
     *
     * @param result 交易结果
     */
    void onTransResultWav(byte result);

    /**
     * 错误信息通知
     *
     * @param erroCode
     * @param strErrInfo
     */
    void onErrorInforWav(int erroCode, String strErrInfo);

}
