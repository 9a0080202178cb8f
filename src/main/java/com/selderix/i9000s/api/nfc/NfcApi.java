/*
 * Routes contactless card work to one of two kernels, a PayPass one for MasterCard and a PayWave
 * one for Visa, chosen on each call from an NfcCardType value. Callers pass Hashtables with fixed
 * string keys, and each method unpacks them into the kernel's own transaction, AID or CAPK objects
 * before forwarding. The kernels report back through the listener methods at the bottom, which
 * repack the values into string-keyed Hashtables for the NfcLister. The kernels and the listener
 * live in static fields shared by all instances, so the kernels are built once per class while
 * each new instance replaces the listener.
 */
package com.selderix.i9000s.api.nfc;

import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.emvkernel.EmvKernelApi;
import com.selderix.i9000s.api.nfc.paypass.AidData;
import com.selderix.i9000s.api.nfc.paypass.CapkData;
import com.selderix.i9000s.api.nfc.paypass.CheckCardListener;
import com.selderix.i9000s.api.nfc.paypass.PayPassApi;
import com.selderix.i9000s.api.nfc.paypass.PayPassListener;
import com.selderix.i9000s.api.nfc.paypass.TermParaData;
import com.selderix.i9000s.api.nfc.paypass.TransData;
import com.selderix.i9000s.api.nfc.paywav.PayWavApi;
import com.selderix.i9000s.api.nfc.paywav.PayWavListener;
import com.selderix.i9000s.api.utils.Funs;

import java.util.Hashtable;
import java.util.List;

/**
 * NFC刷卡功能接口
 *
 */
public class NfcApi implements     CheckCardListener, com.selderix.i9000s.api.nfc.paywav.CheckCardListener,
                                            PayPassListener, PayWavListener {

    /**
     * Because this field is static, every kernel callback reaches the listener of the most
     * recently constructed instance, even for a search started through an older instance.
     */
    private static NfcLister mNfcLister = null;
    /**
     * Created by the first constructor call and kept for the life of the class.
     */
    private static PayPassApi mPayPassApi = null;
    private static PayWavApi mPayWavApi = null;

    /**
     * Directories on external storage that are handed to each kernel's constructor.
     */
    private static final String strPayPassPath = "/sdcard/PayPass/";
    private static final String strPayWavPath = "/sdcard/PayWav/";

    /**
     * Builds each kernel only if it does not exist yet and gives it a default-constructed
     * TermParaData. Later constructor calls only swap the listener, so they do not reset kernel
     * terminal parameters.
     */
    public NfcApi(NfcLister nfcLister){
        mNfcLister = nfcLister;
        if (mPayPassApi == null) {
            mPayPassApi = new PayPassApi(1,strPayPassPath ) ;
            TermParaData termParaData = new TermParaData();
            mPayPassApi.setTermPara(termParaData);
        }
        if (mPayWavApi == null) {
            mPayWavApi = new PayWavApi(1, strPayWavPath);
            // The PayWave kernel also gets the paypass-package TermParaData, the only TermParaData
            // type imported here.
            TermParaData termParaDataWav = new TermParaData();
            mPayWavApi.setTermPara(termParaDataWav);
        }
    }

    /**
     *启动寻卡监听
     * @param nfcCardType 卡片类型
     * @param timeout 超时时间
     */
    public void checkCard(SelderixDeviceController.NfcCardType nfcCardType,int timeout) {
        // Any card type other than MasterCard or VisaCard, including null, starts no search, so no
        // callback follows.
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            mPayPassApi.checkCard(timeout, this);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            mPayWavApi.checkCard(timeout, this);
        }
    }

    /**
     * 取消寻卡
     * @param nfcCardType 卡片类型
     */
    public void cancelCheckCard(SelderixDeviceController.NfcCardType nfcCardType) {
        // Only the kernel for the given type is told to cancel.
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            mPayPassApi.cancelCheckCard();
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            mPayWavApi.cancelCheckCard();
        }

    }

    /**
     * 启动交易
     * @param data 交易数据
     */
    public void processKernel(Hashtable<String, Object> data) {
        // The transaction type is always 0 here; callers cannot change it through data.
        TransData transData = new TransData();
        transData.setbTranstype(0);
        // TransCurrCode, Amount, AountBack and AccountType are required and must hold Integer
        // values. A missing key unboxes null and throws NullPointerException, and any other type
        // throws ClassCastException. The guarded keys below may be absent and are then left unset.
        transData.setTransCurrCode((int) data.get("TransCurrCode"));
        transData.setiAmount((int) data.get("Amount"));
        transData.setiAountBack((int) data.get("AountBack"));
        transData.setAccountType((int) data.get("AccountType"));
        if (data.containsKey("balanceBeforeGac")) {
            transData.setBalanceBeforeGac((int) data.get("balanceBeforeGac"));
        }
        if (data.containsKey("balanceAferGac")) {
            transData.setBalanceAferGac((int) data.get("balanceAferGac"));
        }
        if (data.containsKey("transCategoryCode")) {
            transData.setTransCategoryCode((int) data.get("transCategoryCode"));
        }
        if (data.containsKey("transCurrExp")) {
            transData.setTransCurrExp((int) data.get("transCurrExp"));
        }
        // The card type is read last, so a bad amount throws before any kernel is chosen. An
        // unknown type silently drops the TransData that was built.
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            mPayPassApi.processPayPassKernel(transData, this);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            mPayWavApi.processPayWavKernel(transData, this);
        }
    }

    /**
     * 获取交易数据TLV
     * @return TLV字符串
     */
    public String getTlvByTagLists1(Hashtable<String, Object> data) {
        // Returns the empty string when the type matches neither kernel. The cast checks only that
        // TagList is a List; its elements are not checked as Strings until the kernel reads them.
        String strTlv = "";
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            List<String> TagList = (List<String>) data.get("TagList");
            strTlv = mPayPassApi.getTlvByTagLists(TagList);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            List<String> TagList = (List<String>) data.get("TagList");
            strTlv = mPayWavApi.getTlvByTagLists(TagList);
        }
        return strTlv;
    }

    /**
     * 获取交易数据TLV
     * @return TLV字符串
     */
    public String getTlvByTagLists(Hashtable<String, Object> data) {
        // Same lookup as getTlvByTagLists1: nfcCardType selects the kernel and TagList names the
        // tags to fetch.
        String strTlv = "";
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            List<String> TagList = (List<String>) data.get("TagList");
            strTlv = mPayPassApi.getTlvByTagLists(TagList);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            List<String> TagList = (List<String>) data.get("TagList");
            strTlv = mPayWavApi.getTlvByTagLists(TagList);
        }
        return strTlv;
    }

    /**
     * 设置后台交易结果
     */
    public void importOnlineResp(Hashtable<String, Object> data) {
        // onlineRes must be an Integer, and a missing value throws NullPointerException. respCode
        // and icc55 may be absent and are then passed on as null.
        int onlineRes = (int) data.get("onlineRes");
        String respCode = (String) data.get("respCode");
        String icc55 = (String) data.get("icc55");
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            mPayPassApi.importOnlineResp(onlineRes, respCode, icc55);
        }else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            mPayWavApi.importOnlineResp(onlineRes, respCode, icc55);
        }
    }

    /**
     * 更新AID参数
     * @return trueL更新成功 ，false，更新失败
     */
    public boolean updateAID(Hashtable<String, Object> data) {
        // Only some PayPass keys are guarded with containsKey. Every other key is read directly,
        // so a missing one stores null on the AID object.
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        boolean blRet = false;
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            AidData aidData = new AidData();
            aidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));
            if (data.containsKey("AcquirerIdentifier")) {
                aidData.setStrAcquirerIdentifier_9F01((String) data.get("AcquirerIdentifier"));
            }
            if (data.containsKey("AdditionalTerminalCapabilities")) {
                aidData.setStrAdditionalTerminalCapabilities_9F40((String) data.get("AdditionalTerminalCapabilities"));
            }
            aidData.setStrApplicationVersionNumber_9F09((String) data.get("ApplicationVersionNumber"));
            if (data.containsKey("CardDataInputCapability")) {
                aidData.setStrCardDataInputCapability_DF8117((String) data.get("CardDataInputCapability"));
            }
            aidData.setStrCVMCapabilityPerCVMRequired_DF8118((String) data.get("CVMCapabilityPerCVMRequired"));
            if (data.containsKey("CVMCapabilityPerNoCVMRequired")) {
                aidData.setStrCVMCapabilityPerNoCVMRequired_DF8119((String) data.get("CVMCapabilityPerNoCVMRequired"));
            }
            aidData.setStrDefaultUDOL_DF811A((String) data.get("DefaultUDOL"));
            aidData.setStrReaderContactlessFloorLimit_DF8123((String) data.get("ReaderContactlessFloorLimit"));
            aidData.setStrNoOnDeviceCVM_DF8124((String) data.get("NoOnDeviceCVM"));
            if (data.containsKey("OnDeviceCVM")) {
                aidData.setStrOnDeviceCVM_DF8125((String) data.get("OnDeviceCVM"));
            }else {
                // Without OnDeviceCVM, the value is NoOnDeviceCVM plus 20000, zero-padded to 12
                // digits. For example, "000000010000" parses to 10000, becomes 30000 and is stored
                // as "000000030000". NoOnDeviceCVM must then be a decimal string within int range,
                // or parseInt throws NumberFormatException.
                int i = Integer.parseInt(aidData.getStrNoOnDeviceCVM_DF8124()) ;
                i = i + 20000;

                String strTemp = String.format("%012d",i);
                aidData.setStrOnDeviceCVM_DF8125(strTemp);
            }
            aidData.setStrReaderCVMRequiredLimit_DF8126((String) data.get("ReaderCVMRequiredLimit"));
            aidData.setStrTerminalActionCodesOnLine_DF8122((String) data.get("TerminalActionCodesOnLine"));
            aidData.setStrTerminalActionCodesDenial_DF8121((String) data.get("TerminalActionCodesDenial"));
            aidData.setStrTerminalActionCodesDefault_DF8120((String) data.get("TerminalActionCodesDefault"));
            aidData.setStrTerminalRiskManagement_9F1D((String) data.get("TerminalRiskManagement"));

            // Mode 1 sends the AID serialised as TLV by formTLVFormat, and the kernel's boolean is
            // returned unchanged.
            blRet = mPayPassApi.updateAID(1, aidData.formTLVFormat());
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            // The Visa branch uses the paywav AidData class, which carries a different set of tags
            // from the PayPass one.
            com.selderix.i9000s.api.nfc.paywav.AidData aidData = new com.selderix.i9000s.api.nfc.paywav.AidData();
            aidData.setStrApplicationIdentifier_9F06((String) data.get("ApplicationIdentifier"));
            aidData.setStrTerminalTransactionQualifiers_9F66((String) data.get("TerminalTransactionQualifiers"));
            aidData.setStrTransactionLimit_9F92810D((String) data.get("TransactionLimit"));
            aidData.setStrFloorLimit_9F92810F((String) data.get("FloorLimit"));
            aidData.setStrCvmRequiredLimit_9F92810E((String) data.get("CvmRequiredLimit"));
            aidData.setStrLimitSwitch_9F92810A((String) data.get("LimitSwitch"));
            aidData.setStrEmvTerminalFloorLimit_9F1B((String) data.get("EmvTerminalFloorLimit"));
            blRet = mPayWavApi.updateAID(1,aidData.formTLVFormat());
        }
        return blRet;
    }

    /**
     * 清除所有的AID参数
     * @param nfcCardType 卡片类型
     * @return  true清除成功，false清除失败
     */
    public boolean clearAID(SelderixDeviceController.NfcCardType nfcCardType) {
        boolean blRet = false;
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            // Mode 3 with null data is the clearing call, while updateAID passes mode 1 with TLV
            // data.
            blRet = mPayPassApi.updateAID(3, null);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            blRet = mPayWavApi.updateAID(3,null);
        }
        return blRet;
    }

    /**
     * 更新CAPK参数
     * @param data  参数数据
     * @return ture更新成功，false更新失败
     */
    public boolean updateCAPK(Hashtable<String, Object> data) {
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        boolean blRet = false;
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            // PayPass CAPK tags run from DF33 to DF35 for index, mode and exponent. The PayWave
            // object below uses DF32 to DF34 for the same keys, so each card type needs its own
            // CapkData class.
            CapkData capkData = new CapkData();
            capkData.setStrRid_9F06((String) data.get("Rid"));
            capkData.setStrIndex_DF33((String) data.get("Index"));
            capkData.setStrMode_DF34((String) data.get("Mode"));
            capkData.setStrExp_DF35((String) data.get("Exp"));
            // 获取更新Capk数据
            blRet = mPayPassApi.updateCAPK(1, capkData.formTLVFormat());
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            com.selderix.i9000s.api.nfc.paywav.CapkData capkData = new com.selderix.i9000s.api.nfc.paywav.CapkData();
            capkData.setStrRid_9F06((String) data.get("Rid"));
            capkData.setStrIndex_DF32((String) data.get("Index"));
            capkData.setStrMode_DF33((String) data.get("Mode"));
            capkData.setStrExp_DF34((String) data.get("Exp"));
            // 获取更新Capk数据
            blRet = mPayWavApi.updateCAPK(1,capkData.formTLVFormat());
        }
        return blRet;
    }

    /**
     * 清除所有CAPK数据
     * @param nfcCardType 卡片类型
     * @return true清除成功，false清除失败
     */
    public boolean clearCAPK(SelderixDeviceController.NfcCardType nfcCardType) {
        boolean blRet = false;
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            // Uses the same mode 3 with null data as clearAID, applied here to the CAPKs.
            blRet = mPayPassApi.updateCAPK(3, null);
        }else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            blRet = mPayWavApi.updateCAPK(3,null);
        }
        return blRet;
    }

    /**
     * 输入PIN
     * @param data PIN数据
     * @return true输入成功，false输入失败
     */
    public boolean importPin(Hashtable<String, Object> data) {
        boolean blRet = false;
        SelderixDeviceController.NfcCardType nfcCardType = (SelderixDeviceController.NfcCardType) data.get("nfcCardType");
        if (nfcCardType == SelderixDeviceController.NfcCardType.MasterCard) {
            // The pin key is read only after a known card type matches. A missing pin passes null
            // to the kernel.
            String strPin = (String) data.get("pin");
            blRet = mPayPassApi.importPin(strPin);
        } else if(nfcCardType == SelderixDeviceController.NfcCardType.VisaCard){
            String strPin = (String) data.get("pin");
            blRet = mPayWavApi.importPin(strPin);
        }
        return blRet;
    }

    @Override
    public void onError(int erroCode, String strErrInfo) {
        // Error callbacks from both kernels end here. The code is turned into a decimal string, so
        // the listener always receives erroCode as a String.
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("erroCode", "" + erroCode);
        Data.put("strErrInfo", strErrInfo);
        mNfcLister.onErrorNFC(Data);
    }

    @Override
    public void onTimeout() {
        // Timeout, cancel and card-found events carry no data, so the listener gets a fresh empty
        // Hashtable rather than null.
        mNfcLister.onTimeoutNFC(new Hashtable<String, Object>());
    }

    @Override
    public void onCanceled() {
        mNfcLister.onCanceledNFC(new Hashtable<String, Object>());
    }

    @Override
    public void onFindRFCard() {
        mNfcLister.onFindNFCCard(new Hashtable<String, Object>());
    }

    @Override
    public void onTransResultNfc(byte result) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // The byte result is mapped through EmvKernelApi.transResultWord and then turned into a
        // string before it reaches the listener.
        Data.put("result", "" + EmvKernelApi.transResultWord(result));
        mNfcLister.onTransResultNFC(Data);
    }

    @Override
    public void onErrorInforNfc(int erroCode, String strErrInfo) {
        onError(erroCode, strErrInfo);
    }

    @Override
    public void requestImportPinNfc(int type, int lasttimeFlag, String amt) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // type and lasttimeFlag are turned into strings, while amt is passed on as given.
        Data.put("type", "" + type);
        Data.put("lasttimeFlag", "" + lasttimeFlag);
        Data.put("amt", amt);
        mNfcLister.requestImportPinNFC(Data);
    }

    @Override
    public void onRequestOnlineNfc(byte[] bsKsn, byte[] nfcField) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // The KSN and field 55 arrive as bytes and leave as hex strings produced by
        // Funs.bytesToHexString.
        Data.put("strKsn", Funs.bytesToHexString(bsKsn));
        Data.put("strEnField55", Funs.bytesToHexString(nfcField));
        mNfcLister.onRequestOnlineNFC(Data);
    }

    @Override
    public void requestTipsConfirmNfc(String message) {
        Hashtable<String, Object> MsgData = new Hashtable<String, Object>();
        MsgData.put("Msg", message);
        mNfcLister.requestTipsConfirmNFC(MsgData);
    }

    /**
     * The Wav callbacks from here on forward to the PayPass-side handlers, so the listener cannot
     * tell which kernel raised an event. onRequestOnlineWav is the only one that builds its own
     * Hashtable.
     */
    @Override
    public void onErrorWav(int errorCode, String message) {
        onError(errorCode, message);
    }

    @Override
    public void onTimeoutWav() {
        onTimeout();
    }

    @Override
    public void onCanceledWav() {
        onCanceled();
    }

    @Override
    public void onFindRFCardWav() {
        onFindRFCard();
    }

    @Override
    public void onTransResultWav(byte result) {
        onTransResultNfc(result);
    }

    @Override
    public void onErrorInforWav(int erroCode, String strErrInfo) {
        onError(erroCode, strErrInfo);
    }

    @Override
    public void requestImportPinWav(int type, int lasttimeFlag, String amt) {
        requestImportPinNfc(type, lasttimeFlag, amt);
    }

    @Override
    public void onRequestOnlineWav(byte[] nfcField) {
        // PayWave's online request carries no KSN.
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // Listeners must therefore accept an online request that has no strKsn key.
        Data.put("strEnField55", Funs.bytesToHexString(nfcField));
        mNfcLister.onRequestOnlineNFC(Data);
    }

    @Override
    public void requestTipsConfirmWav(String message) {
        requestTipsConfirmNfc(message);
    }

}
