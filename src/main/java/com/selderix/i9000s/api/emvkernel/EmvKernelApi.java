/*
 * Adapts a Hashtable-based app interface onto two card kernels: a contact EMV kernel
 * (EmvKernelLogic, built with this object as its listener) and a contactless kernel (PayPassApi,
 * handed this object on each transaction). The kernels, the app listener and the detected card
 * type are static, so every EmvKernelApi instance shares them. The app calls checkCard, then
 * processEmvKernel once a card is found, then the import methods as the kernel asks for input.
 * Card-found callbacks set iCardType, and abort, PIN and online-response calls are later routed on
 * it. Each kernel callback is repacked into a Hashtable, mostly of strings, and passed to
 * EmvKernelListener.
 */
package com.selderix.i9000s.api.emvkernel;

import android.text.TextUtils;

import com.selderix.i9000s.api.nfc.paypass.AidData;
import com.selderix.i9000s.api.nfc.paypass.CapkData;
import com.selderix.i9000s.api.nfc.paypass.PayPassApi;
import com.selderix.i9000s.api.nfc.paypass.PayPassListener;
import com.selderix.i9000s.api.nfc.paypass.TermParaData;
import com.selderix.i9000s.api.nfc.paypass.TransData;

import java.util.Hashtable;

import com.selderix.i9000s.api.utils.Funs;

/**
 * Receives callbacks from both kernels: EmvListener from the contact kernel and PayPassListener
 * from the contactless one.
 */
public class EmvKernelApi  implements EmvListener,PayPassListener{
    /**
     * Created once, by the first constructor call, and kept for the life of the process.
     */
    private static EmvKernelLogic mEmvKernelLogic = null;
    /**
     * Folder path given to the PayPassApi constructor.
     */
    private static final String strPayPassPath = "/sdcard/PayPass/";

    private static PayPassApi mPayPassApi = null;

    /**
     * Written only by onFindICCard (0) and onFindRFCard (1). It starts at 0, so abort, PIN and
     * online-response calls made before any card is found go to the contact kernel.
     */
    private static int iCardType = 0;// 0, ic ; 1 rf

    /**
     * Stored only when mEmvKernelLogic is first created, so a listener passed to any later
     * constructor is not kept.
     */
    private static EmvKernelListener mEmvKernelListener = null;

    public EmvKernelApi(EmvKernelListener emvKernelListener) {
        if (mEmvKernelLogic == null) {
            synchronized (EmvKernelApi.class) {
                if (mEmvKernelLogic == null) {
                    mEmvKernelLogic = new EmvKernelLogic(this);
                    mEmvKernelListener = emvKernelListener;
                }
            }
        }

        if (mPayPassApi == null) {
            synchronized (EmvKernelApi.class) {
                if (mPayPassApi == null) {
                    // A default TermParaData is set right after creation, and only once, because
                    // this block runs only while mPayPassApi is null.
                    mPayPassApi = new PayPassApi(1, strPayPassPath);
                    TermParaData tmpTermPara = new TermParaData();
                    mPayPassApi.setTermPara(tmpTermPara);
                }
            }
        }
    }

    public boolean setTerminalCapabilities9F33ForIc(
            String strTerminalCapabilities9F33) {
        // Checks only the length: six characters, e.g. three bytes written as hex, with no check
        // on the characters themselves. A null argument throws NullPointerException.
        if (strTerminalCapabilities9F33.length() != 6) {
            return false;
        }
        mEmvKernelLogic
                .setTerminalCapabilities9F33ForIc(strTerminalCapabilities9F33);
        return true;
    }

    public void checkCard(Hashtable<String, Object> CheckCardData) {
        // Only the exact string "true" turns a flag on, and each of the three support keys must be
        // present. A missing key leaves strTemp null, and equals then throws NullPointerException.
        boolean supportMag = false;
        boolean supportIC = false;
        boolean supportRF = false;
        int timeout = 0;
        String strTemp = "";
        strTemp = (String) CheckCardData.get("supportMag");
        if (strTemp.equals("true")) {
            supportMag = true;
        }
        strTemp = (String) CheckCardData.get("supportIC");
        if (strTemp.equals("true")) {
            supportIC = true;
        }
        strTemp = (String) CheckCardData.get("supportRF");
        if (strTemp.equals("true")) {
            supportRF = true;
        }
        strTemp = (String) CheckCardData.get("timeout");
        // A missing or empty timeout falls back to 3000. A non-numeric one throws
        // NumberFormatException from parseInt.
        if (TextUtils.isEmpty(strTemp)) {
            timeout = 3000;
        } else {
            timeout = Integer.parseInt(strTemp);
        }
        mEmvKernelLogic.checkCard(supportMag, supportIC, supportRF, timeout);
    }

    public void cancelCheckCard() {
        mEmvKernelLogic.cancelCheckCard();
    }

    public void processEmvKernel(Hashtable<String, Object> data) {
        // cardType must be "IcCard" or "NfcCard". Any other value is reported through onError
        // under "errorMessage" and no kernel is started.
        String strTemp = (String) data.get("cardType");
        if (strTemp.equals("IcCard")) {
            EmvTransData emvTransData = new EmvTransData();

            emvTransData.setConfirmCardNo(false);
            // The contact path always uses transaction type 1 and turns card-number confirmation
            // off. Amount must be stored as an Integer, or the cast throws ClassCastException.
            emvTransData.setTranstype((byte) 1);
            emvTransData.setRequestAmtPosition((Integer) data.get("Amount"));

            mEmvKernelLogic.processEmv(emvTransData);
        } else if (strTemp.equals("NfcCard")) {
            TransData transData = new TransData();

            // These four keys are read on every contactless call, while the four below are copied
            // only when present.
            transData.setbTranstype(0);
            transData.setTransCurrCode((Integer) data.get("TransCurrCode"));
            transData.setiAmount((Integer) data.get("Amount"));
            transData.setiAountBack((Integer) data.get("AountBack")); // cashback amount
            transData.setAccountType((Integer) data.get("AccountType"));
            if (data.containsKey("balanceBeforeGac")) {
                transData.setBalanceBeforeGac((Integer) data
                        .get("balanceBeforeGac")); // optional item
            }
            if (data.containsKey("balanceAferGac")) {
                transData
                        .setBalanceAferGac((Integer) data.get("balanceAferGac")); // optional item
            }

            if (data.containsKey("transCategoryCode")) {
                transData.setTransCategoryCode((Integer) data.get("transCategoryCode")); // optional item
            }
            if (data.containsKey("transCurrExp")) {
                transData.setTransCurrExp((Integer) data.get("transCurrExp")); // optional item
            }

            // Passes this object as the listener, so the contactless kernel's callbacks come back
            // into this class.
            mPayPassApi.processPayPassKernel(transData, this);
        } else {
            Hashtable<String, Object> errMsg = new Hashtable<String, Object>();
            errMsg.put("errorMessage", "card type err " + strTemp);
            mEmvKernelListener.onError(errMsg);
        }
    }

    public void abortEmvKernel() {
        // Any value other than 0 goes to the contactless abort.
        if (iCardType == 0) {// 0, ic ; 1 rf
            mEmvKernelLogic.abortPBOC();
        } else {
            mPayPassApi.abortPayPass();
        }

    }

    /**
     * Always goes to the contact kernel, whatever iCardType is.
     */
    public boolean importAidSelectRes(int index) {
        return mEmvKernelLogic.importAidSelectRes(index);
    }

    /**
     * Always goes to the contact kernel, whatever iCardType is.
     */
    public boolean importConfirmCardInfoRes(boolean res) {
        return mEmvKernelLogic.importConfirmCardInfoRes(res);
    }

    public boolean importPin(Hashtable<String, Object> data) {
        // Returns false without calling either kernel if iCardType is neither 0 nor 1.
        String str = (String) data.get("epb");
        boolean blRet = false;
        if (iCardType == 0) {// 0, ic ; 1 rf
            blRet = mEmvKernelLogic.importPin(str);
        } else if (iCardType == 1) {
            blRet = mPayPassApi.importPin(str);
        }
        return blRet;
    }

    /**
     * Always goes to the contact kernel, whatever iCardType is.
     */
    public boolean importUserAuthRes(boolean res) {
        return mEmvKernelLogic.importUserAuthRes(res);
    }

    public void importOnlineResp(boolean onlineRes, String strRespCode,
                                 String str55) {
        if (iCardType == 0) {// 0, ic ; 1 rf
            mEmvKernelLogic.importOnlineResp(onlineRes, strRespCode, str55);
        } else if (iCardType == 1) {
            // The contactless kernel takes a byte flag rather than a boolean: true becomes 1 and
            // false stays 0.
            byte onlineFlag = 0;// 是否联机
            if (onlineRes) {
                onlineFlag = 1;//联机
            }

            mPayPassApi.importOnlineResp(onlineFlag, strRespCode, str55);
        }
    }

    public boolean updateAID(Hashtable<String, Object> AIDItem) {
        // CardType picks which AID record to build. Each branch turns its record into TLV with
        // formTLVFormat before handing it to a kernel, and blRet stays false when the card type is
        // not recognised.
        String strCardType = (String) AIDItem.get("CardType");

        boolean blRet = false;
        if (strCardType.equals("IcCard")) {
            EmvAidData aidData = new EmvAidData();
            aidData.setStrApplicationIdentifier_9F06((String) AIDItem
                    .get("ApplicationIdentifier")); // 1
            aidData.setStrApplicationSelectionIndicator_DF01((String) AIDItem
                    .get("ApplicationSelectionIndicator")); // 2
            aidData.setStrtTACDefault_DF11((String) AIDItem.get("TACDefault")); // 3
            aidData.setStrtTACOnline_DF12((String) AIDItem.get("TACOnline")); // 4
            aidData.setStrTACDeny_DF13((String) AIDItem.get("TACDeny")); // 5
            aidData.setStrTerminalFloorLimit_9F1B((String) AIDItem
                    .get("TerminalFloorLimit")); // 6
            aidData.setStrBiasRandomSelectionThreshold_DF15((String) AIDItem
                    .get("BiasRandomSelectionThreshold")); // 7
            aidData.setStrMaximumTargetPercentage_DF16((String) AIDItem
                    .get("MaximumTargetPercentage")); // 8
            aidData.setStrTargetpPercentage_DF17((String) AIDItem
                    .get("TargetpPercentage")); // 9
            aidData.setStrDefaultDDOL_DF14((String) AIDItem.get("DefaultDDOL")); // 10
            aidData.setStrAidOnlineCapability_DF18((String) AIDItem
                    .get("AidOnlineCapability")); // 11

            // Action 1 is the add call. clearAID uses action 3 with an empty payload.
            blRet = mEmvKernelLogic.updateAID(1, aidData.formTLVFormat());
        } else if (strCardType.equals("NfcCardMasterCard")) {
            AidData mcAidData = new AidData();
            mcAidData.setStrApplicationIdentifier_9F06((String) AIDItem
                    .get("ApplicationIdentifier"));// 1
            // Optional keys are set only when present. Required ones are copied even if absent,
            // which passes null to the setter.
            if (AIDItem.containsKey("AcquirerIdentifier")) {
                mcAidData.setStrAcquirerIdentifier_9F01((String) AIDItem
                        .get("AcquirerIdentifier"));// 2// 可以没有
            }

            if (AIDItem.containsKey("AdditionalTerminalCapabilities")) {
                mcAidData.setStrAdditionalTerminalCapabilities_9F40((String) AIDItem
                        .get("AdditionalTerminalCapabilities"));// 3// 可以没有
            }

            mcAidData.setStrApplicationVersionNumber_9F09((String) AIDItem
                    .get("ApplicationVersionNumber"));// 4

            if (AIDItem.containsKey("CardDataInputCapability")) {
                mcAidData.setStrCardDataInputCapability_DF8117((String) AIDItem
                        .get("CardDataInputCapability"));// 5// 可以没有
            }

            mcAidData.setStrCVMCapabilityPerCVMRequired_DF8118((String) AIDItem
                    .get("CVMCapabilityPerCVMRequired"));// 6
            if (AIDItem.containsKey("CVMCapabilityPerNoCVMRequired"))//可以没有
            {
                mcAidData.setStrCVMCapabilityPerNoCVMRequired_DF8119((String) AIDItem
                        .get("CVMCapabilityPerNoCVMRequired"));// 7// 可以没有
            }
            mcAidData.setStrDefaultUDOL_DF811A((String) AIDItem.get("DefaultUDOL"));// 8

            mcAidData.setStrReaderContactlessFloorLimit_DF8123((String) AIDItem
                    .get("ReaderContactlessFloorLimit"));// 9
            mcAidData.setStrNoOnDeviceCVM_DF8124((String) AIDItem
                    .get("NoOnDeviceCVM"));// 10

            if (AIDItem.containsKey("OnDeviceCVM")) {
                mcAidData.setStrOnDeviceCVM_DF8125((String) AIDItem
                        .get("OnDeviceCVM"));// 11
            } else {
                // Worked example of the default: NoOnDeviceCVM "000000010000" parses to 10000,
                // adding 20000 gives 30000, and formatting gives "000000030000". If NoOnDeviceCVM
                // is missing, non-numeric or outside int range, parseInt throws
                // NumberFormatException.
                int iTmp = Integer.parseInt(mcAidData
                        .getStrNoOnDeviceCVM_DF8124());
                iTmp = iTmp + 20000;
                String strTemp = String.format("%012d", iTmp);
                mcAidData.setStrOnDeviceCVM_DF8125(strTemp);

            }
            // 这儿注意：如果应用没有输入这个参数，则这个值应该是NoOnDeviceCVM的值加上20000

            mcAidData.setStrReaderCVMRequiredLimit_DF8126((String) AIDItem
                    .get("ReaderCVMRequiredLimit"));// 12

            mcAidData.setStrTerminalActionCodesOnLine_DF8122((String) AIDItem
                    .get("TerminalActionCodesOnLine"));// 13
            mcAidData.setStrTerminalActionCodesDenial_DF8121((String) AIDItem
                    .get("TerminalActionCodesDenial"));// 14
            mcAidData.setStrTerminalActionCodesDefault_DF8120((String) AIDItem
                    .get("TerminalActionCodesDefault"));// 15
            mcAidData.setStrTerminalRiskManagement_9F1D((String) AIDItem
                    .get("TerminalRiskManagement"));// 16

            blRet = mPayPassApi.updateAID(1, mcAidData.formTLVFormat());
        } else if (strCardType.equals("NfcCardVisaCard")) {
            // The Visa record uses the paywav AidData class but still goes through
            // mPayPassApi.updateAID, the same call the MasterCard branch uses.
            com.selderix.i9000s.api.nfc.paywav.AidData wavAidData = new com.selderix.i9000s.api.nfc.paywav.AidData();

            wavAidData.setStrApplicationIdentifier_9F06((String) AIDItem
                    .get("ApplicationIdentifier"));// 1
            wavAidData.setStrTerminalTransactionQualifiers_9F66((String) AIDItem
                    .get("TerminalTransactionQualifiers"));// 2
            wavAidData.setStrTransactionLimit_9F92810D((String) AIDItem
                    .get("TransactionLimit"));// 3
            wavAidData.setStrFloorLimit_9F92810F((String) AIDItem
                    .get("FloorLimit"));// 4
            wavAidData.setStrCvmRequiredLimit_9F92810E((String) AIDItem
                    .get("CvmRequiredLimit"));// 5
            wavAidData.setStrLimitSwitch_9F92810A((String) AIDItem
                    .get("LimitSwitch"));// 6
            wavAidData.setStrEmvTerminalFloorLimit_9F1B((String) AIDItem
                    .get("EmvTerminalFloorLimit"));// 7

            blRet = mPayPassApi.updateAID(1, wavAidData.formTLVFormat());
        } else {
            Hashtable<String, Object> errMsg = new Hashtable<String, Object>();
            errMsg.put("errorMessage", "card type err " + strCardType);
            mEmvKernelListener.onError(errMsg);
        }

        return blRet;
    }

    public void clearAID(String strCardType) {
        // Accepts "IcCard" or "NfcCard". The two contactless names that updateAID takes are
        // reported as errors here. The contactless kernel is passed a null payload, the contact
        // kernel an empty string.
        if (strCardType.equals("IcCard")) {
            mEmvKernelLogic.updateAID(3, "");
        } else if (strCardType.equals("NfcCard")) {
            mPayPassApi.updateAID(3, (String) null);
        } else {
            Hashtable<String, Object> errMsg = new Hashtable<String, Object>();
            errMsg.put("errorMessage", "card type err " + strCardType);
            mEmvKernelListener.onError(errMsg);
        }
    }

    public boolean updateCAPK(Hashtable<String, Object> CAPKItem) {
        // The contact record carries an expiration date and goes under tag 9F22 for the index. The
        // contactless record uses DF33–DF35 and has no date.
        String strCardType = (String) CAPKItem.get("CardType");

        boolean blRet = false;
        if (strCardType.equals("IcCard")) {
            EmvCapk emvCapk = new EmvCapk();
            emvCapk.setStrRid_9F06((String) CAPKItem.get("Rid")); // 1
            emvCapk.setStrIndex_9F22((String) CAPKItem.get("Index")); // 2
            emvCapk.setStrExpirationDate_DF05((String) CAPKItem
                    .get("ExpirationDate")); // 3
            emvCapk.setStrMode_DF02((String) CAPKItem.get("Mode")); // 4
            emvCapk.setStrExp_DF04((String) CAPKItem.get("Exp")); // 5

            blRet = mEmvKernelLogic.updateCAPK(1, emvCapk.formTLVFormat());
        } else if (strCardType.equals("NfcCard")) {
            CapkData mcCapkData = new CapkData();

            mcCapkData.setStrRid_9F06((String) CAPKItem.get("Rid"));// 0x9F06 RID
            mcCapkData.setStrIndex_DF33((String) CAPKItem.get("Index"));// 0xDF33 CA 公钥索引号
            mcCapkData.setStrMode_DF34((String) CAPKItem.get("Mode"));// 0xDF34 CA 公钥验证标识
            mcCapkData.setStrExp_DF35((String) CAPKItem.get("Exp"));// 0xDF35 CA 公钥值公钥指数

            blRet = mPayPassApi.updateCAPK(1, mcCapkData.formTLVFormat());
        } else {
            Hashtable<String, Object> errMsg = new Hashtable<String, Object>();
            errMsg.put("errorMessage", "card type err " + strCardType);
            mEmvKernelListener.onError(errMsg);
        }
        return blRet;
    }

    public void clearCapk(String strCardType) {
        // Follows the same card-type names and empty/null payload rule as clearAID.
        if (strCardType.equals("IcCard")) {
            mEmvKernelLogic.updateCAPK(3, "");
        } else if (strCardType.equals("NfcCard")) {
            mPayPassApi.updateCAPK(3, (String) null);
        } else {
            Hashtable<String, Object> errMsg = new Hashtable<String, Object>();
            errMsg.put("errorMessage", "card type err " + strCardType);
            mEmvKernelListener.onError(errMsg);
        }
    }

    @Override
    public void onFindMagCard(Hashtable<String, Object> data) {
        mEmvKernelListener.onFindMagCard(data);
    }

    @Override
    public void onSwipeCardFail() {
        mEmvKernelListener.onSwipeCardFail();
    }

    @Override
    public void onFindICCard() {
        // The card type is recorded before the app is told, so any import or abort the app makes
        // from inside this callback is already routed to the contact kernel.
        iCardType = 0;
        mEmvKernelListener.onFindICCard();
    }

    @Override
    public void onFindRFCard() {
        // The card type is recorded before the app is told, so later calls go to the contactless
        // kernel.
        iCardType = 1;
        mEmvKernelListener.onFindRFCard();
    }

    @Override
    public void onTimeout() {
        mEmvKernelListener.onTimeout();
    }

    @Override
    public void onCanceled() {
        mEmvKernelListener.onCanceled();
    }

    @Override
    public void requestTipsConfirm(String msg) {
        Hashtable<String, Object> MsgData = new Hashtable<String, Object>();
        // The contact and contactless tip callbacks both reach the app through requestTipsConfirm
        // under the key "Msg".
        MsgData.put("Msg", msg);
        mEmvKernelListener.requestTipsConfirm(MsgData);
    }

    @Override
    public void requestAidSelect(int times, String[] aids) {
        Hashtable<String, Object> aidsData = new Hashtable<String, Object>();
        // times is turned into a string, while aids is stored as the array itself.
        aidsData.put("times", "" + times);
        aidsData.put("aids", aids);
        mEmvKernelListener.requestAidSelect(aidsData);
    }

    @Override
    public void onConfirmCardInfo(String cardInfo) {
        Hashtable<String, Object> cardInfoData = new Hashtable<String, Object>();
        cardInfoData.put("cardInfo", cardInfo);
        mEmvKernelListener.onConfirmCardInfo(cardInfoData);
    }

    @Override
    public void requestImportPin(int type, boolean lasttimeFlag, String amt) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("type", "" + type);
        // lasttimeFlag reaches the app as "true"/"false" here, but as the int's digits from
        // requestImportPinNfc.
        Data.put("lasttimeFlag", "" + lasttimeFlag);
        Data.put("amt", amt);
        mEmvKernelListener.requestImportPin(Data);
    }

    @Override
    public void requestUserAuth(int certype, String certnumber) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("certype", "" + certype);
        // Concatenating with "" turns a null certnumber into the string "null".
        Data.put("certnumber", "" + certnumber);
        mEmvKernelListener.requestUserAuth(Data);
    }

    @Override
    public void onRequestOnline(String strKsn, String strEnField55) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("strKsn", strKsn);
        // Uses the same keys as onRequestOnlineNfc, so the app handles both online requests the
        // same way.
        Data.put("strEnField55", strEnField55);
        mEmvKernelListener.onRequestOnline(Data);
    }

    @Override
    public void onTransResult(byte result) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("result", "" + transResultWord(result));
        mEmvKernelListener.onTransResult(Data);
    }

    /** The listener's word for a kernel's transaction result; NfcApi's contactless kernels report with it too. */
    public static String transResultWord(byte result) {
        // The starting "deny" is always replaced, because the default branch covers every unlisted
        // code. Mapping: 1 approval, 2 deny, 3 abort, 5 "Select other interfaces", anything else
        // "err". For example, 4 falls to the default and gives "err".
        String strResult = "deny";
        switch (result) {
            case 1:
                strResult = "approval";
                break;
            case 2:
                strResult = "deny";
                break;
            case 3:
                strResult = "abort";
                break;
            case 5:
                strResult = "Select other interfaces";
                break;
            case 6:
                strResult = "err";
                break;
            default:
                strResult = "err";
                break;
        }
        return strResult;
    }

    @Override
    public void onError(String erroCode) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // Kernel errors use the key "erroCode", while card-type errors raised in this class use
        // "errorMessage".
        Data.put("erroCode", erroCode);
        mEmvKernelListener.onError(Data);
    }

    @Override
    public void requestTipsConfirmNfc(String msg) {
        Hashtable<String, Object> MsgData = new Hashtable<String, Object>();
        MsgData.put("Msg", msg);

        mEmvKernelListener.requestTipsConfirm(MsgData);
    }

    @Override
    public void onRequestOnlineNfc(byte[] bsKsn, byte[] nfcField) {
        // Byte arrays are turned into hex strings so the app gets the same string form as on the
        // contact path.
        String strKsn = Funs.bytesToHexString(bsKsn);
        String strEnField55 = Funs.bytesToHexString(nfcField);
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("strKsn", strKsn);
        Data.put("strEnField55", strEnField55);
        mEmvKernelListener.onRequestOnline(Data);
    }

    @Override
    public void requestImportPinNfc(int type, int lasttimeFlag, String amt) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        Data.put("type", "" + type);
        Data.put("lasttimeFlag", "" + lasttimeFlag);
        Data.put("amt", amt);

        mEmvKernelListener.requestImportPin(Data);
    }

    @Override
    public void onTransResultNfc(byte result) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // Gives the same mapping as transResultWord.
        String strResult = "deny";
        switch (result) {
            case 1:
                strResult = "approval";
                break;
            case 2:
                strResult = "deny";
                break;
            case 3:
                strResult = "abort";
                break;
            case 5:
                strResult = "Select other interfaces";
                break;
            case 6:
                strResult = "err";
                break;
            default:
                strResult = "err";
                break;
        }

        Data.put("result", "" + strResult);
        mEmvKernelListener.onTransResult(Data);
    }

    @Override
    public void onErrorInforNfc(int erroCode, String strErrInfo) {
        Hashtable<String, Object> Data = new Hashtable<String, Object>();
        // Only the text goes to the app, under "erroCode". The numeric erroCode is dropped.
        Data.put("erroCode", strErrInfo);
        mEmvKernelListener.onError(Data);
    }
}
