/*
 * Wraps the PayPass native kernel for Java callers: setup, card search, a kernel transaction, and
 * loading AIDs, CAPKs, terminal parameters, PINs and online responses. Hex strings from callers
 * become bytes or tag-length-value blobs before each native call. Kernel data read back is rebuilt
 * as tag-length-value bytes or hex text. checkCard and processPayPassKernel store the caller's
 * listener and register this object in PayPassApiJni's static slots, so kernel callbacks return
 * here and are forwarded to the stored listener. Only the instance that registered last receives
 * them, and processPayPassKernel initialises the kernel before every run.
 */
package com.selderix.i9000s.api.nfc.paypass;

import android.text.TextUtils;

import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.List;

public class PayPassApi implements PayPassApiJni.JniCheckCardListener, PayPassApiJni.JniPayPassListener {
    /**
     * Set by each checkCard call with a non-null listener; the four check-card callbacks forward
     * to it and are dropped while it is null.
     */
    private CheckCardListener mCheckCardListener;
    /**
     * Set by processPayPassKernel once both arguments are non-null; the kernel callbacks forward
     * to it and are dropped while it is null.
     */
    private PayPassListener mPayPassListener;
    /**
     * Holds the last NativeInitialKernel result and is -1 until the first kernel run; importPin,
     * updateAID and updateCAPK declare a local iRet that hides this field.
     */
    private int iRet = -1;

    public PayPassApi(int languageType, String strConfigFilePath)
    {
        LogUtils.d("path="+strConfigFilePath);
        // getBytes uses the platform default charset, and the encoded byte count rather than the
        // character count is passed as the length; a null path throws here.
        byte[] bConfigFilePath = strConfigFilePath.getBytes();
        PayPassApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);
    }

    public void setTerminalTransactionQualifier(String strTermTranQual)
    {

    }

    /**
     * Starts an RF card search whose outcome comes back through onFindRFCard, onTimeout,
     * onCanceled or onError rather than a return value. A null listener returns before any native
     * call, and any exception raised in the try block is caught and dropped.
     */
    public void checkCard(int timeout, CheckCardListener checkCardListener)
    {
        try {
            if (checkCardListener == null) {
                LogUtils.d("checkCard() handler=null");
                return;
            }

            mCheckCardListener = checkCardListener;
            // Registration comes before NativeCheckCard so that events the search raises find this
            // object as the static listener.
            PayPassApiJni.setCheckCardListener(this);
            PayPassApiJni.NativeCheckCard(timeout);
        }catch (Exception e)
        {

        }
    }

    /**
     * Calls the same native abort as abortPayPass, so the two methods have the same effect here.
     */
    public void cancelCheckCard() {
        PayPassApiJni.NativeAbortPayPass();
    }

    /**
     * Runs one PayPass transaction; tips, PIN requests, online requests, the final result and
     * errors all arrive through PayPassListener callbacks. A null argument only logs an error, and
     * no callback follows.
     */
    public void processPayPassKernel(TransData transData, PayPassListener payPassListener)
    {
        if((payPassListener == null) || (transData == null))
        {
            LogUtils.e("payPassListener == null || transData==null");
            return ;
        }

        mPayPassListener = payPassListener;
        // Registered before any native call so that callbacks raised during initialisation or
        // processing reach this object.
        PayPassApiJni.setPayPassListener(this);

        iRet= PayPassApiJni.NativeInitialKernel();
        // A negative init result is reported through onErrorInforNfc and ends the call here. The
        // code is also kept in iRet.
        if(iRet < 0)
        {
            mPayPassListener.onErrorInforNfc(iRet, "NativeInitialKernel failed");
            return;
        }
        // Every TransData value is passed as an int in this fixed order; the native call returns
        // nothing, so all further outcomes come only through callbacks.
        PayPassApiJni.NativeProcessPayPassKernel(transData.getbTranstype(), transData.getTransCurrCode(), transData.getiAmount(),
                transData.getiAountBack(), transData.getAccountType(), transData.getBalanceBeforeGac(), transData.getBalanceAferGac(),
                transData.getTransCategoryCode(), transData.getTransCurrExp());
    }

    public void endPayPass() {
    }


    public void abortPayPass()
    {
        PayPassApiJni.NativeAbortPayPass();
    }


    /*
    *函 数 名:clearKernelTransLog
    *功    能:清除内核交易日志
    *参    数:iType      日志类型
    *         strInput   十六进制字符串输入，为空时不执行
    *返    回:操作成功：  true
    *         输入为空：  false
    **************************************************************/
    public boolean clearKernelTransLog(int iType, String strInput) {
        if (TextUtils.isEmpty(strInput)) {
            return false;
        }

        // Funs.StrToHexByte converts the hex text, and the resulting array length, not the string
        // length, is passed on. The native result is not checked, so true only means the call was
        // made.
        byte[] bInPutBcd = Funs.StrToHexByte(strInput);
        PayPassApiJni.NativeClearKernelTransLog(iType, bInPutBcd , bInPutBcd.length);
        return true;
    }


    /**
     * Splits concatenated BER tag bytes into one int per tag and returns the tag count. A first
     * byte whose low five bits are all set starts a multi-byte tag: further bytes are taken while
     * each has bit 8 set, then one closing byte. Example 9F 1A 82: 0x9F has all five bits set and
     * 0x1A has bit 8 clear, giving 0x9F1A; 0x82 has low bits 0x02, giving 0x82; the result is 2.
     * iOutPut needs one slot per tag.
     */
    static private int byteToInt(byte[] bInPut, int[] iOutPut)
    {
        int temp = 0;
        int i = 0;
        int j = 0;
        int k = 0;

        for (i = 0; i < bInPut.length; )
        {
            if (0x1f == (bInPut[i] & 0x1f))
            {
                // k counts the bytes taken before the closing byte. For 9F 91 84 01 the loop takes
                // 9F, 91, 84 (k=3) and the closing 01 gives 0x9F918401; a fourth looped byte would
                // make the tag too long for an int, so -1 is returned.
                k = 0;

                do
                {
                    j = (j << 8) | (bInPut[i++] & 0xff);
                    k++;

                    if (4 == k)
                    {
                        return -1;
                    }
                }
                while ( 0x80 == (bInPut[i] & 0x80) ); // bit8 为1 表示后面还有字节
            }

            // Takes either the single byte of a short tag or the closing byte of a long one; j is
            // reset so the next tag starts from zero.
            j = (j << 8) | (bInPut[i++] & 0xff);
            iOutPut[temp++] = j;
            j = 0;
        }

        return temp;
    }
    /**
     * Reads each tag named in bsTags (raw BER tag bytes) from the kernel and appends tag bytes,
     * one length byte and the value to bsTlvs from index 0, returning the bytes written. Tags
     * whose value length is outside 1–255 are skipped. bsTlvs must be large enough for every value
     * returned. If byteToInt returns -1 the loop never runs and the result is 0.
     */
    public int readKernelData( byte[] bsTags , byte[] bsTlvs )
    {
        int i = 0;
        int len = 0;
        int iBufferLen = 0;
        int iTagsLen = 0;

        // One slot per input byte always suffices, because every tag takes at least one byte.
        int[] iTags = new int[bsTags.length];
        iTagsLen = byteToInt(bsTags, iTags);

        for (i = 0; i < iTagsLen; i++)
        {
            // A fresh 256-byte buffer per tag; the check below keeps only lengths 1–255, which fit
            // both the buffer and a one-byte length.
            byte[] bVal = new byte[256];
            len = PayPassApiJni.NativeGetTagValue(iTags[i], bVal);

            if( len > 0 && len < 256)
            {
                // Tags above 0xFF are written high byte first, using as many bytes as they need.
                if (iTags[i] > 0xFF)
                {
                    int shift = 24;
                    // Skips leading zero bytes: for 0x9F1A the shifts 24 and 16 give zero, so
                    // output starts at shift 8 with 9F, then 1A.
                    while (((iTags[i] >>> shift) & 0xFF) == 0)
                    {
                        shift -= 8;
                    }
                    for (; shift >= 0; shift -= 8)
                    {
                        bsTlvs[iBufferLen] = (byte)((iTags[i] >>> shift) & 0xFF);
                        iBufferLen++;
                    }
                }
                else
                {
                    bsTlvs[iBufferLen] = (byte)(iTags[i] & 0xFF);
                    iBufferLen++;
                }

                // The length is always one raw byte, for example 5 becomes 0x05; masking leaves
                // len unchanged because it is below 256.
                bsTlvs[iBufferLen] = (byte)(len & 0xFF);
                iBufferLen++;
                System.arraycopy(bVal , 0 , bsTlvs , iBufferLen, len & 0xFF);
                iBufferLen += len & 0xFF;
            }
        }

        return iBufferLen;
    }

    /**
     * Returns the tag's value as hex text over the first retlen bytes, or an empty string when the
     * kernel reports a length outside 1–255, so callers treat empty as absent.
     */
    private String getValByTag(int tag){
        String strVal = "";
        byte[] buff = new byte[256];
        int retlen = PayPassApiJni.NativeGetTagValue(tag, buff);
        if( retlen > 0  && retlen < 256){
            strVal = Funs.bytes2HexString(buff, retlen);
        }else {
            strVal = "";
        }
        return strVal;
    }

    /*
    * 根据 TagList 取出 tlv 数据
    * 对每个有值的TAG，按照 TAG LEN VALUE 格式输出；
    *
    * */
    public String getTlvByTagLists(List<String> TagList) {
        // Each tag string is parsed as hex by Integer.parseInt, so a non-hex entry throws
        // NumberFormatException. The tag text is copied as the caller wrote it, and the length is
        // the value's byte count in lowercase hex padded to two digits: a 2-byte value under 9F1A
        // gives "9F1A02" plus four hex characters.
        String strTlv = "";

        String lenStr = "";
        int i = 0;
        for (i = 0; i < TagList.size(); i++)
        {
            String strTag = TagList.get(i);
            int iTag = Integer.parseInt(strTag, 16);
            String strVal = getValByTag(iTag);
            if(!strVal.isEmpty()) {
                strTlv += strTag;
                lenStr = Integer.toHexString(strVal.length() / 2);
                if (lenStr.length() < 2) {
                    strTlv += "0";
                    strTlv += lenStr;
                } else {
                    strTlv += lenStr;
                }
                strTlv += strVal;
            }
        }
        return strTlv;
    }



    /*
    *函 数 名:importPin
    *功    能:传入输入的pin
    *参    数:pin    输入的pin
    *返    回:操作成功、true or 操作失败  false
    **************************************************************/
    public boolean importPin(String pin)
    {
        int iRet = 0;
        boolean blRet = false;

        if (TextUtils.isEmpty(pin))
        {
            return false;
        }

        // The PIN is sent as default-charset bytes with the character count as length, which
        // matches the byte count for ASCII digits; only a native result of 0 gives true.
        iRet = PayPassApiJni.NativeImportPin(pin.getBytes(), pin.length());

        if (iRet == 0)
        {
            blRet = true;
        }
        else
        {
            blRet = false;
        }


        return blRet;
    }

    /*
    *函 数 名:importMsgConfirmRes
    *功    能:导入消息确认结果，当前不做处理
    *参    数:confirm    确认结果
    *返    回:固定返回 true
    **************************************************************/
    public boolean importMsgConfirmRes(boolean confirm)
    {
        return true;
    }


    /*
    *函 数 名:importOnlineResp
    *功    能:导入联机应答结果
    *参    数:onlineRes    联机结果
           respCode    应答码
           icc55    联机返回的55域数据
    *返    回:无
    **************************************************************/
    public void importOnlineResp(int onlineRes, String respCode, String icc55)
    {
        int iRespCodeLen = 0;
        byte[] respCodeAsc = null;

        int iIcc55AscLen = 0;
        byte[] icc55Asc = null;

        // An empty or null respCode or icc55 is passed as a null array with length 0, not as an
        // empty array.
        if (!TextUtils.isEmpty(respCode))
        {
            respCodeAsc = respCode.getBytes();
            iRespCodeLen = respCodeAsc.length;
        }

        if (!TextUtils.isEmpty(icc55))
        {
            // icc55 is sent as the bytes of its text, not decoded from hex, so each data byte
            // arrives as two character bytes.
            icc55Asc = icc55.getBytes();
            iIcc55AscLen = icc55Asc.length;
        }

        // The native return value is discarded, so the caller gets no status from this method.
        PayPassApiJni.NativeImportOnlineResp( onlineRes, respCodeAsc, iRespCodeLen, icc55Asc, iIcc55AscLen);
    }


    /*
    *函 数 名:updateAID
    *功    能:更新AID数据
    *参    数:optFlag
        操作类型   1:新增AID参数  2:新增AIDList参数 3:清空AID参数 4:清空AIDList参数
    aid  十六进制字符串格式的AID数据，操作类型为3、4时不使用
    *返    回:操作成功  true
            操作失败  false
    **************************************************************/
    public boolean updateAID(int optFlag ,String aid)
    {
        int iRet = -1;
        boolean blRet = false;

        LogUtils.d("updateAID optFlag=" + optFlag);
        LogUtils.d("updateAID aid=" + aid);
        // Options 1 and 2 need a non-null string of hex characters; the BCD buffer is half the
        // character count, so a 14-character AID gives 7 bytes. Options 3 and 4 ignore aid, and
        // any other value leaves iRet at -1 and returns false.
        if( optFlag == 1) {
            byte[] Asc = aid.getBytes();
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd( bcd , Asc , Asc.length );
            iRet = PayPassApiJni.NativeUpdateAID( bcd, bcd.length );
        }else if( optFlag == 2) {
            byte[] Asc = aid.getBytes();
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd( bcd , Asc , Asc.length );
            iRet = PayPassApiJni.NativeUpdateAIDList( bcd, bcd.length );
        }else if( optFlag == 3) {
            iRet = PayPassApiJni.NativeAIDClear( );
            LogUtils.d("NativeAIDClear = iRet"+ iRet);
        }else if( optFlag == 4) {
            iRet = PayPassApiJni.NativeAIDListClear( );
        }else {
            iRet = -1;
        }

        if(iRet == 0)
        {
            blRet = true;
        }
        else {
            blRet = false;
        }

        LogUtils.d("updateAID = blRet"+ blRet);
        return blRet;
    }


    /*
    *函 数 名:updateCAPK
    *功    能:更新CAPK
    *参    数:optFlag
        操作类型   1:下载CAPK  2:删除CAPK  3:清除CAPK
    capk  十六进制字符串格式的CAPK数据，操作类型为3时不使用
    *返    回:操作成功 true
            操作失败  false
    **************************************************************/
    public boolean updateCAPK(int optFlag ,String capk)
    {
        int iRet = -1;
        boolean blRet = false;

        LogUtils.d("optFlag=" + optFlag);
        LogUtils.d("capk=" + capk);
        // Options 1 and 2 convert capk to BCD as updateAID does. Any optFlag other than 1–3 skips
        // every native call, leaving iRet at -1, so the method returns false.
        if( optFlag == 1) {
            byte[] Asc = capk.getBytes();
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd(  bcd , Asc , Asc.length );
            iRet = PayPassApiJni.NativeUpdateCAPK( bcd , bcd.length );
        }
        else if( optFlag == 2) {
            byte[] Asc = capk.getBytes();
            byte[] bcd = new byte[Asc.length/2];
            Funs.AscToBcd(  bcd , Asc , Asc.length );
            iRet = PayPassApiJni.NativeDeleteCAPK( bcd, bcd.length );
        }else if( optFlag == 3) {
            iRet = PayPassApiJni.NativeCAPKClear( );
        }

        if (iRet == 0)
        {
            blRet = true;
        }
        else
        {
            LogUtils.e("iRet =%d"+iRet);
            blRet = false;
        }
        return blRet;
    }


    /*
    *函 数 名:setTermPara
    *功    能:设置终端参数
    *参    数:termPara    终端参数
    *返    回:无
    注    释: 按照 7F00|LEN|TAG|len|VALUE|TAG|len|VALUE...格式拼接，其中7F00后的LEN是整个数据的长度
    **************************************************************/
    public void setTermPara(TermParaData termPara)
    {
        // Builds hex text of tag-length-value entries in a fixed tag order, wraps it in a 7F00
        // template and sends the converted bytes to the kernel. Every getter must return a
        // non-null hex string of even length, because each length is taken as character count / 2;
        // a null throws at strTemp.length().
        String strTermPara = "";
        String strTemp = "";
        //终端国家码
        strTemp=  termPara.getTermCode_9F1A();
        strTermPara += "9F1A";
        // Byte counts under 16 become "0" plus one hex digit, so 2 bytes give "02". Larger counts
        // are written as quotient by 16 then remainder, so 20 bytes give "1" and "4", that is
        // "14".
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //终端类型

        strTemp=  termPara.getTermTpye_9F35();
        strTermPara += "9F35";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //终端性能

        strTemp=  termPara.getTermCap_9F33();
        strTermPara += "9F33";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //终端附加性能

        strTemp=  termPara.getTermAddCap_9F40();
        strTermPara += "9F40";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //输入方式

        strTemp=  termPara.getPosEntryMode_9F39();
        strTermPara += "9F39";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //收单机构标识
        strTemp=  termPara.getAcquirerIdentifier_9F01();
        strTermPara += "9F01";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //终端唯一识别码
        strTemp=  termPara.getIFDsn_9F1E();
        strTermPara += "9F1E";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  "" + (strTemp.length()/2) /16;
            String ge =  "" + (strTemp.length()/2)%16;

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;

        //商户分类码
        strTemp=  termPara.getMerchantCategoryCode_9F15();
        strTermPara += "9F15";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            // From this tag on, both digits go through Integer.toHexString, so a 26-byte value
            // gives "1" and "a", that is "1a".
            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //商户编号
        strTemp=  termPara.getMerchantIdentifier_9F16();
        strTermPara += "9F16";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //商户名称
        strTemp=  termPara.getMerchantName_9F4E();
        strTermPara += "9F4E";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;
        //终端号
        strTemp=  termPara.getTerminalId_9F1C();
        strTermPara += "9F1C";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;

        strTemp=  termPara.getTag_9F918401();
        strTermPara += "9F918401";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;

        strTemp=  termPara.getTag_9F918404();
        strTermPara += "9F918404";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;

        strTemp=  termPara.getTag_DF69();
        strTermPara += "DF69";
        if(strTemp.length()/2 < 16)
        {
            strTermPara += "0";
            strTermPara += Integer.toHexString(strTemp.length() / 2);
        }else
        {

            String shi =  Integer.toHexString((strTemp.length()/2)/16);
            String ge =  Integer.toHexString((strTemp.length()/2)%16);

            strTermPara += shi;
            strTermPara += ge;
        }
        strTermPara += strTemp;

        // 7F00 模板包住全部参数
        strTemp="";
        strTemp+="7F00";

        String strLen = "";

        // The template length is the byte count of all inner entries, split into a high and a low
        // hex digit: 200 bytes give "c" and "8", that is "c8".
        String Shi = Integer.toHexString((strTermPara.length()/2) / 16);
        String Ge = Integer.toHexString((strTermPara.length()/2) % 16);
        strLen = Shi;
        strLen += "";
        strLen += Ge;

        strTemp += strLen;
        strTemp+= strTermPara;

        strTermPara = strTemp;
        LogUtils.d("strTermPara="+strTermPara);

        // The NativeSetTermPara result is not checked, so the caller gets no sign of whether the
        // kernel accepted the parameters.
        byte[] bTermPara = Funs.StrToHexByte(strTermPara);
        PayPassApiJni.NativeSetTermPara(bTermPara, bTermPara.length);
    }

    /**
     * The check-card callbacks run when PayPassApiJni forwards a kernel event; each one is dropped
     * if checkCard has not stored a listener.
     */
    @Override
    public void onFindRFCard() {
        if(mCheckCardListener != null)
        {
            mCheckCardListener.onFindRFCard();
        }
    }

    @Override
    public void onTimeout() {
        if(mCheckCardListener != null)
        {
            mCheckCardListener.onTimeout();
        }
    }

    @Override
    public void onCanceled() {
        if(mCheckCardListener != null)
        {
            mCheckCardListener.onCanceled();
        }
    }

    @Override
    public void onError(int erroCode, String strErrInfo) {
        if(mCheckCardListener != null)
        {
            mCheckCardListener.onError(erroCode, strErrInfo);
        }
    }

    /**
     * The PayPass callbacks forward to the matching method ending in Nfc with unchanged arguments,
     * and do nothing until processPayPassKernel has stored a listener.
     */
    @Override
    public void requestTipsConfirm(String msg) {
        if (mPayPassListener != null){
            mPayPassListener.requestTipsConfirmNfc( msg );
        }
    }

    @Override
    public void onRequestOnline(byte[] bsKsn, byte[] nfcField) {
        if (mPayPassListener != null){
            mPayPassListener.onRequestOnlineNfc( bsKsn,  nfcField);
        }
    }

    @Override
    public void onTransResult(byte result) {
        if (mPayPassListener != null){
            LogUtils.d("onTransResult result="+result);
            mPayPassListener.onTransResultNfc( result );
        }
    }

    @Override
    public void onErrorInfor(int erroCode, String strErrInfo) {
        if (mPayPassListener != null){
            mPayPassListener.onErrorInforNfc( erroCode,  strErrInfo);
        }
    }

    @Override
    public void requestImportPin(int type, int lasttimeFlag, String amt) {
        if (mPayPassListener != null){
            mPayPassListener.requestImportPinNfc( type,  lasttimeFlag,  amt);
        }
    }
}
