/*
 * Connects app code to the native JniABCPE payment kernel. Callers start card detection with
 * checkCard and run a transaction with processEmv. They then answer the kernel's requests through
 * the import methods. The kernel reports back through the listener and handler methods implemented
 * here, and each one forwards to the EmvListener given to the constructor when that listener is
 * non-null. PIN handling depends on call order: requestImportPin stores the PIN type in a static
 * field that importPin later passes back to the kernel. AID and CAPK updates turn hex text into
 * bytes before handing it to the kernel.
 */
package com.selderix.i9000s.api.emvkernel;

import android.text.TextUtils;

import java.util.Hashtable;

import com.selderix.i9000s.api.utils.Funs;
import selderix.jniABCPEExport.JniABCPE;
import com.selderix.i9000s.api.utils.LogUtils;

public class EmvKernelLogic implements JniABCPE.JniABCPECheckCardListener,
                                       JniABCPE.JniABCPEPBOCHandler{
    /**
     * Receives every forwarded kernel event. It may be null, and each callback checks it first, so
     * with no listener the events are dropped.
     */
    private EmvListener mEmvListener;
    /**
     * This flag is static, so it is shared by every instance. It is 1 from the start of a processEmv
     * call until CCstartPBOC returns or throws, and a second processEmv call during that time
     * returns without starting.
     */
    private static volatile int EmvThreadRun=0;
    /**
     * Static, so it is shared by all instances. It starts at 1, requestImportPin overwrites it,
     * and importPin sends its current value with the PIN.
     */
    private static int iPinType = 1;


    public EmvKernelLogic(EmvListener emvListener) {
        mEmvListener = emvListener;
        // Each construction runs the kernel's full init and turns its log output on, even when
        // another instance already exists.
        JniABCPE.PBOCAllInit();
        JniABCPE.LogOutEnable(1);
    }

    /**
     * Builds the text TLV "9F33", then a fixed length byte "03", then the value, so the value
     * should be exactly three bytes of hex (six characters). For example, "A1B2C3" gives
     * "9F3303A1B2C3", which converts to a 6-byte array sent with its length.
     */
    public void setTerminalCapabilities9F33ForIc(String strTag9F33Val) {
        String tlv = "9F3303" + strTag9F33Val;
        byte[] bsTlv =Funs.StrToHexByte(tlv);
        JniABCPE.CCsetEMVData(bsTlv,bsTlv.length);
    }

    public void checkCard(boolean bmag, boolean bIcc, boolean bPicc,int timeout) {
        LogUtils.d("PBOCImplStub checkCard");
        try {
            // Registers this object before detection starts, so the results arrive at
            // onFindMagCard, onFindICCard, onFindRFCard, onTimeout and the other listener methods.
            JniABCPE.setCheckCardListener(this);

            byte readflag = 0;
            LogUtils.d("\t\ttimeout:" + timeout);
            // Builds a bit mask with magstripe 0x01, contact IC 0x02 and contactless 0x04. Asking
            // for magstripe and IC gives 0x03. Any exception from the native calls is caught and
            // ignored, so outcomes come only through the callbacks.
            if (bmag) readflag |= 0x01;
            if (bIcc) readflag |= 0x02;
            if (bPicc) readflag |= 0x04;
            JniABCPE.CCcheckCard(readflag, timeout);
        }catch (Exception e)
        {
        }
    }


    public void cancelCheckCard() {
        JniABCPE.CCstopCheckCard();
    }

    public void processEmv(final EmvTransData emvTransData) {
        LogUtils.d("-----------startPBOC() start-----------------");
        if(emvTransData==null){return;}
        // Checking and setting the flag inside a lock on the class stops two threads from both
        // seeing 0 and both starting a transaction.
        synchronized (EmvKernelLogic.class) {
            if(EmvThreadRun==1)
            {
                LogUtils.e("ERROR:startPBOC() End by EmvThreadRun==1");
                return;
            }
            EmvThreadRun=1;
        }
        LogUtils.d("startPBOC() start");

        // Registers this object as the handler before the kernel starts, so its requests reach
        // requestAidSelect, requestImportPin, onRequestOnline and the other handler methods.
        JniABCPE.setPBOCHandler(this);

        // Passed to CCstartPBOC as its third argument.
        final  int authAmount= emvTransData.getRequestAmtPosition();
        // These options are fixed constants rather than taken from emvTransData: quick contactless
        // on, SM on, forced online on, the secondary option off, CDCVM on, log output on. They
        // become the 0/1 ints that the kernel call expects.
        final  Boolean isSupportQ=true;  //is supportQ
        final  Boolean isSupportSec=false;
        final  Boolean isSupportSM=true; //is SM
        final  Boolean isQPBOCForceOnline=true;

        int iTemptranstype = (emvTransData.getTranstype());
        LogUtils.d("iTemptranstype = "+iTemptranstype);
        // Remaps the caller's type code to the kernel's: 0x01→7, 0x05→9, 0x0C→10, 0x12→11. Any
        // other value passes through unchanged, so 0x02 stays 2.
        switch (iTemptranstype){
            case 0x01:iTemptranstype = 7;
                break;
            case 0x05:iTemptranstype = 9;
                break;
            case 0x0C:iTemptranstype = 10;
                break;
            case 0x12:iTemptranstype = 11;
                break;
        }
        final int transtype = iTemptranstype;
        // All three start empty, so the checks below always apply the defaults: a name of ten
        // spaces, a merchant id of fifteen '0' characters and a terminal id of eight '0'
        // characters.
        String merchantName = "";
        String merchantId = "";
        String terminalId = "";
        final Boolean needCDCVM=true;
        final  Boolean outputEmvLog=true;

        int isSQ = 0;
        int isSEC = 0;
        int isSSM = 0;
        int isSQForceOnline = 0;

        int isneedCDCVM = 0;
        int isoutputlog = 0;

        if(merchantName==null || merchantName.equals(""))
        {
            merchantName = "          ";
        }

        if(merchantId==null || merchantId.equals(""))
        {
            merchantId = "000000000000000";
        }

        if(terminalId==null || terminalId.equals(""))
        {
            terminalId = "00000000";
        }

        if(isSupportQ) isSQ=1;
        if(isSupportSM) isSSM=1;
        if(isQPBOCForceOnline) isSQForceOnline = 1;
        if(isSupportSec) isSEC=1;

        if(needCDCVM) isneedCDCVM =1;
        if(outputEmvLog) isoutputlog =1;
        final int isSQis =isSQ;
        final int isSSMis = isSSM;
        final int isSQForceOnlineis = isSQForceOnline ;

        // The flag is cleared whether CCstartPBOC returns or throws.
        try{
            // getBytes uses the platform default charset. The second argument is always 0.
            JniABCPE.CCstartPBOC(transtype, 0, authAmount, isSQis,isSSMis,
                                 isSEC,isSQForceOnlineis,
                                 merchantName.getBytes(),
                                 merchantId.getBytes(),
                                 terminalId.getBytes(),
                                 isneedCDCVM, isoutputlog);
            EmvThreadRun=0;
        }catch(Exception e){
            EmvThreadRun=0;
        }
    }

    public void endPBOC()
    {
        LogUtils.d("abortPBOC");
    }

    public void abortPBOC() {
        LogUtils.d("abortPBOC");
        try{
            JniABCPE.CCabortPBOC();
        }catch(Exception e)
        {

        }
    }

    /**
     * Parses amt as a decimal int and clamps zero or negative values to 0. For example, "1200"
     * sends 1200 and "-5" sends 0. A null, non-numeric or out-of-range string such as
     * "99999999999" throws NumberFormatException, which is caught, so the method returns false.
     */
    public boolean importAmount(final String amt) {
        LogUtils.d("importAmount");

        try
        {
            int famt = Integer.parseInt(amt);
            if(famt <=0){
                famt =0;
            }
            LogUtils.d("importAmount() start");
            JniABCPE.CCimportAmount(famt);
            LogUtils.d("importAmount() End");
        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Passes the index to the kernel unchanged. It returns true unless the native call throws.
     */
    public boolean importAidSelectRes(int index){
        LogUtils.d("importAidSelectRes");
        try
        {
            int fi = index;
            LogUtils.d("importAppSelect() start:" + fi);
            JniABCPE.CCimportAppSelect(fi);
            LogUtils.d("importAppSelect() End");
            return true;
        }catch(Exception e)
        {
        }
        return false;
    }

    /**
     * Sends 1 for a confirmed card and 0 for a rejected one. It returns false only if the native
     * call throws.
     */
    public boolean importConfirmCardInfoRes(boolean res)
    {
        LogUtils.d("importConfirmCardInfoRes() Start");
        try
        {
            Boolean fpass = res;

            if(fpass==true)
            {
                LogUtils.d("    importConfirmCardInfoRes=1");
                JniABCPE.CCimportCardConfirmResult(1);
            }else
            {
                LogUtils.d("   importConfirmCardInfoRes=0");
                JniABCPE.CCimportCardConfirmResult(0);
            }

            LogUtils.d("importConfirmCardInfoRes() End");
            return true;
        }catch(Exception e)
        {
        }
        return false;
    }

    /**
     * A null or empty PIN is sent as a null array with length 0. Otherwise the string's bytes go
     * with its character count. Unlike the other import methods it catches nothing, so exceptions
     * reach the caller, and it returns true whenever it returns normally.
     */
    public boolean importPin(String EnPin) {
        if (TextUtils.isEmpty(EnPin)) {
            JniABCPE.CCimportPin(iPinType,null,0);
        } else {
            JniABCPE.CCimportPin(iPinType,EnPin.getBytes(),EnPin.length());
        }
        return true;
    }

    /**
     * Maps true to 1 and false to 0 for CCimportCertConfirmResult.
     */
    public boolean importUserAuthRes( boolean res) {
        LogUtils.d("importUserAuthRes() start");


        int option = 0;
        try{
            if(res)
                option = 1;
            else
                option = 0;

        int foption = option;

        LogUtils.d("importCertConfirmResult() start");
        JniABCPE.CCimportCertConfirmResult(foption);
        LogUtils.d("importCertConfirmResult() End");
        return true;
        }catch(Exception e){
        }
        return false;
    }



    /**
     * Gives the kernel the online outcome, the response code and the field 55 data. A null or
     * empty text field is sent as a one-byte placeholder array with length 0, so the kernel never
     * receives a null array here. Exceptions are swallowed and nothing is returned.
     */
    public void importOnlineResp(boolean onlineRes, String Code, String ic55) {
        LogUtils.d("importOnlineResp() start");
        try {
            if(Code==null)
            {
                LogUtils.d("inputOnlineResult() respCode=null");
            }


            if(ic55==null)
            {
                LogUtils.d("inputOnlineResult() ic55=null");
            }


            Boolean isOnline= onlineRes;
            String respCode = Code;
            // Always null, so the auth code always goes out as the placeholder with length 0.
            String authCode = null;
            String field55 = ic55;


            byte[] ascRsp =  new byte[1];
            int    asclen = 0;

            if (!TextUtils.isEmpty(respCode)) {
                LogUtils.d("    inputOnlineResult() respCode is not NULL");
                LogUtils.d("    inputOnlineResult() respCode:" + respCode);
                ascRsp = respCode.getBytes();
                asclen = ascRsp.length;
            }else
            {
                LogUtils.d("    inputOnlineResult() respCode is NULL");
            }

            byte[] ascauthC = new byte[1];
            int    authClen = 0;
            if (!TextUtils.isEmpty(authCode)) {
                LogUtils.d("    inputOnlineResult() authCode is not NULL");
                LogUtils.d("    inputOnlineResult() authCode:" + authCode);
                ascauthC = authCode.getBytes();
                authClen = ascauthC.length;
            }else
            {
                LogUtils.d("    inputOnlineResult() authCode is NULL");
            }


            byte[] ascF55 = new byte[1];
            byte[] bcdF55 = new byte[1];

            int    F55len = 0;

            if (!TextUtils.isEmpty(field55)) {
                LogUtils.d("    inputOnlineResult() field55 is not NULL");
                LogUtils.d("    inputOnlineResult() field55 len = :" + field55.length());
                LogUtils.d("    inputOnlineResult() field55:" + field55);
                ascF55 = field55.getBytes();
                // Turns hex text into bytes at half its length, so "9F2608" (6 characters) becomes
                // 3 bytes. With an odd length, integer division drops the last character from the
                // count.
                bcdF55 = new byte[ascF55.length / 2];
                Funs.AscToBcd(bcdF55, ascF55, ascF55.length);
                F55len = ascF55.length / 2;
            }else
            {
                LogUtils.d("    inputOnlineResult() field55 is NULL");
            }


            byte isOLe = 0;
            if(  isOnline==true)
            {
                isOLe =1;
            }else
            {
                isOLe = 0;
            }

            LogUtils.d("JniABCPE.CCinputOnlineResult() start");
            JniABCPE.CCinputOnlineResult(isOLe,ascRsp,asclen, ascauthC, authClen,bcdF55,F55len);
            LogUtils.d("JniABCPE.CCinputOnlineResult() End");
        }catch(Exception e){
        }
    }

    /**
     * Operation 1 adds, 2 removes and 3 clears. Clearing ignores the aid text, but a null aid
     * still returns false first. Any other code returns false. The kernel calls' own results are
     * not captured, so true means only a known code and no exception.
     */
    public boolean updateAID(int operation, String aid){
        if(aid==null)
        {
            return false;
        }

        try{
            LogUtils.d("updateAID()->operation:" + operation);
            LogUtils.d("updateAID()->aid:" + aid);

            byte[] Asc = aid.getBytes();
            // Hex text becomes bytes at half its length, so a 14-character AID becomes 7 bytes.
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd(bcd,Asc,Asc.length);

            int iRet=0;
            if(operation==1) //add
            {
                JniABCPE.CCupdateAIDAdd(bcd, bcd.length);
            }else if(operation ==2) //Remove
            {
                JniABCPE.CCupdateAIDRemove(bcd, bcd.length);
            }else if(operation ==3) //clear
            {
                JniABCPE.CCupdateAIDClr();
            }else
            {
                iRet = -1;
            }
            if(iRet!=0)return false;
            else
                return true;
        }catch(Exception e){
            LogUtils.d("updateAID()-> Err");
            return false;
        }
    }

    /**
     * Uses the same operation codes and hex conversion as updateAID, applied to CA public key
     * entries. The rid is logged before its null check.
     */
    public boolean updateCAPK(int operation, String rid) {
        LogUtils.d("updateRID()->operation:" + operation);
        LogUtils.d("updateRID()->rid:" + rid);
        if(rid==null)
        {
            return false;
        }

        try{
            byte[] Asc = rid.getBytes();
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd(bcd,Asc,Asc.length);
            int iRet=0;
            if(operation==1) //add
            {
                JniABCPE.CCupdateCAPKAdd(bcd, bcd.length);
            }else if(operation ==2) //Remove
            {
                JniABCPE.CCupdateCAPKRemove(bcd, bcd.length);
            }else if(operation ==3) //clear
            {
                JniABCPE.CCupdateCAPKClr();
            }else
            {
                iRet = -1;
            }
            if(iRet!=0)
            {
                return false;
            }
            else
                return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Each callback from here down forwards to the listener only when it is non-null.
     */
    public void onFindMagCard(Hashtable<String, Object> data) {
        if (mEmvListener != null)
            mEmvListener.onFindMagCard(data);

    }

    public void onSwipeCardFail() {
        if (mEmvListener != null)
            mEmvListener.onSwipeCardFail();
    }

    public void onFindICCard() {
        if (mEmvListener != null)
            mEmvListener.onFindICCard();
    }

    public void onFindRFCard() {
        if (mEmvListener != null)
            mEmvListener.onFindRFCard();
    }

    public void onTimeout() {
        if (mEmvListener != null)
            mEmvListener.onTimeout();
    }

    public void onCanceled() {
        if (mEmvListener != null)
            mEmvListener.onCanceled();
    }

    public void onError(String strErr) {
        if (mEmvListener != null)
            mEmvListener.onError(strErr);
    }

    public void requestImportAmount(int type) {
        if (mEmvListener != null) {
        }
    }

    public void requestTipsConfirm(String msg) {
        if (mEmvListener != null)
            mEmvListener.requestTipsConfirm(msg);

    }

    public void requestAidSelect(int times, String[] aids) {
        if (mEmvListener != null)
            mEmvListener.requestAidSelect(times,aids);
    }

    public void onConfirmCardInfo(String cardInfo) {
        if (mEmvListener != null)
            mEmvListener.onConfirmCardInfo(cardInfo);

    }

    public void requestImportPin(int type,boolean lasttimeFlag,String amt) {
        // Stored before forwarding, so the importPin call that answers this request sends the same
        // type back to the kernel.
        iPinType = type;

        if (mEmvListener != null)
            mEmvListener.requestImportPin(type, lasttimeFlag, amt);
    }

    public void requestUserAuth(int certype, String certnumber) {
        if (mEmvListener != null)
            mEmvListener.requestUserAuth(certype, certnumber);
    }


    public void onRequestOnline(String strKsn, String strEnField) {
        if (mEmvListener != null)
            mEmvListener.onRequestOnline(strKsn, strEnField);
    }

    public void onTransResult(byte result) {
        if (mEmvListener != null)
            mEmvListener.onTransResult(result);
    }

    /**
     * Kernel errors go to the listener's onError, the same method onError forwards to, so the
     * listener cannot tell the two sources apart.
     */
    public void onErrorKernel(String s) {
        if (mEmvListener != null)
            mEmvListener.onError(s);
    }
}
