/*
 * Wraps the native PayWave kernel behind PayWavApiJni's static native calls. The constructor
 * passes the configuration path down. checkCard and processPayWavKernel each store the caller's
 * listener, register this object with PayWavApiJni and start the native step. The kernel callbacks
 * then come back into the JniCheckCardListener and JniPayWavListener methods at the bottom, which
 * forward them to the stored listeners. The caller answers through importPin and importOnlineResp,
 * loads parameters through updateAID, updateCAPK and setTermPara, and reads kernel data per tag
 * through NativeGetTagValue.
 */
package com.selderix.i9000s.api.nfc.paywav;

import android.text.TextUtils;

import com.selderix.i9000s.api.nfc.paypass.PayPassApiJni;
import com.selderix.i9000s.api.nfc.paypass.TermParaData;
import com.selderix.i9000s.api.nfc.paypass.TransData;
import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.List;

/**
 * PayWave内核操作接口
 */
public class PayWavApi implements PayWavApiJni.JniCheckCardListener, PayWavApiJni.JniPayWavListener {

    /**
     * Set by checkCard and never cleared here; the check-card callbacks below forward to whatever
     * listener was given last.
     */
    private CheckCardListener mCheckCardListener;
    /**
     * Set by processPayWavKernel before the kernel is started, so the transaction callbacks and
     * the init-failure report both reach it.
     */
    private PayWavListener mPayWavListener;

    /**
     * PayWav构造函数
     *
     * @param languageType      语言类型
     * @param strConfigFilePath 内核配置数据的文件绝对路径
     */
    public PayWavApi(int languageType, String strConfigFilePath) {
        LogUtils.d("path=" + strConfigFilePath);
        // The path is sent as bytes in the platform default charset with its byte count, which can
        // differ from the character count for non-ASCII paths; a null path throws
        // NullPointerException here.
        byte[] bConfigFilePath = strConfigFilePath.getBytes();
        PayWavApiJni.NativeSetConfigInfor(languageType, bConfigFilePath, bConfigFilePath.length);
    }

    /**
     * 寻卡动作
     *
     * @param timeout 控制寻卡的超时时间,超时将产生对应的事件通知
     * @param checkCardListener 寻卡事件监听
     */
    public void checkCard(int timeout, CheckCardListener checkCardListener) {
        // Any exception from registration or the native call is swallowed, so the caller gets
        // neither an exception nor an event for it.
        try {
            // A null listener returns before any native state changes, so no search starts and the
            // previously stored listener stays in place.
            if (null == checkCardListener) {
                LogUtils.d("checkCard() handler=null");
                return;
            }
            // The listener is stored before this object is registered and before the search
            // starts, so an event raised during the search already has a target.
            mCheckCardListener = checkCardListener;
            PayWavApiJni.setCheckCardListener(this);
            // Nothing is returned here; the outcome arrives only through onFindRFCard, onTimeout,
            // onCanceled or onError below.
            PayWavApiJni.NativeCheckCard(timeout);
        } catch (Exception e) {

        }

    }

    /**
     * 取消checkCard()寻卡操作
     */
    public void cancelCheckCard() {
        // Calls the same native abort as abortPayWav; the two methods differ only in name.
        PayWavApiJni.NativeAbortPayWav();
    }

    /**
     * 开始交易流程
     *
     * @param payWavTransData  交易信息设置
     * @param payWavListener  流程的处理回调监听
     */
    public void processPayWavKernel(TransData payWavTransData, PayWavListener payWavListener) {
        // 进入PayWave流程
        int iRet = 0;
        // Null arguments are only logged: no listener is told and the kernel is not initialised.
        if (payWavListener == null || payWavTransData == null) {
            LogUtils.e("payWavListener == null || payWavTransData==null");
            return;
        }
        mPayWavListener = payWavListener;
        // 注册相关回调
        PayWavApiJni.setPayWavListener(this);
        // 初始化内核
        iRet = PayWavApiJni.NativeInitialKernel();
        // A negative result is reported through onErrorInforWav and ends the call here.
        if (iRet < 0) {
            mPayWavListener.onErrorInforWav(iRet, "NativeInitialKernel failed");
            return;
        }

        // The transaction fields go to the native call as separate ints, in the order of its
        // signature. Because the call is void, progress and the final result come back only
        // through the PayWavListener callbacks.
        PayWavApiJni.NativeProcessPayWavKernel(payWavTransData.getbTranstype(), payWavTransData.getTransCurrCode(), payWavTransData.getiAmount(),
                payWavTransData.getiAountBack(), payWavTransData.getAccountType(), payWavTransData.getBalanceBeforeGac(),
                payWavTransData.getBalanceAferGac(), payWavTransData.getTransCategoryCode(), payWavTransData.getTransCurrExp());


    }

    /**
     * 流程处理完成，目前无需额外处理
     */
    public void endPayWav() {

    }


    /**
     * 强行终止PayWave交易流程
     */
    public void abortPayWav() {
        PayWavApiJni.NativeAbortPayWav();
    }

    /**
     * 清除交易日志
     *
     * @param iType    清除类型
     * @param strInput hex字符串，为空时不做处理
     * @return         strInput为空返回false，否则返回true
     */
    public boolean clearKernelTransLog(int iType, String strInput) {
        // Empty or null input returns false without a native call. The native result is not read,
        // so true only means the call was made.
        if (TextUtils.isEmpty(strInput)) {
            return false;
        }
        // The hex text is converted to bytes and sent together with their count.
        byte[] bInPutBcd = Funs.StrToHexByte(strInput);
        PayWavApiJni.NativeClearKernelTransLog(iType, bInPutBcd, bInPutBcd.length);
        return true;
    }

    /**
     * 将字节码数组中的tag转换为int数组
     * 如: tag=9f26（2字节）转换结果为: 0x9f26
     *
     * @param bInPut
     * @param iOutPut
     * @return 转换出的tag个数，tag过长时返回-1
     */
    private static int byteToInt(byte[] bInPut, int[] iOutPut) {
        int i = 0, j = 0; // i: 输入下标  iTagLen: 已解析的tag个数
        int iTagLen = 0, iTagName = 0;
        // Reads one tag per pass. A first byte whose low five bits are all set (0x1F) starts a
        // multi-byte tag; otherwise that byte alone is the tag. Each tag uses at least one input
        // byte, so an output array as long as the input has room for every tag.
        for (i = 0, iTagLen = 0; i < bInPut.length; ) {
            iTagName = 0;
            // Each byte is OR-ed in and shifted left 8 while the next byte has bit 8 set. For
            // example, 9F 91 84 01 builds 0x9F00, then 0x9F9100, then 0x9F918400, and the closing
            // 01 gives 0x9F918401.
            if ((bInPut[i] & 0x1f) == 0x1f) {
                for (j = 0;;) {
                    iTagName = (iTagName | (bInPut[i++] & 0xff)) << 8;
                    // A fourth continued byte, meaning a tag of five or more bytes, returns -1 for
                    // the whole input and drops any tags already parsed.
                    if (++j == 4) {
                        return        -1;
                    }
                    // 后续字节bit8为1表示tag还有后续字节
                    if ((bInPut[i] & 0x80) == 0x80) {
                        continue;
                    }
                    else
                        break;
                }
                // The last byte of the tag has bit 8 clear and is added without a further shift.
                iTagName |=    bInPut[i++] & 0xff;
            } else {
                // A single-byte tag such as 5A becomes 0x5A.
                iTagName |=    bInPut[i++] & 0xff;
            }
            iOutPut[iTagLen] = iTagName;
            iTagLen++;
        }

        // The count tells the caller how many leading slots of iOutPut are filled.
        return iTagLen;
    }

    /**
     * 读取标签对应的值(tlv方式)，如果不存在则返回0
     * @param bsTags    需要读取的TAG列表,如果需要返回9F36信息，只需要填入9F36 Tag（即: 9F,36）
     * @param bsTlvs    返回该内核相应标签的数据(tlv格式)
     * @return          返回数据长度(bsTlvs实际长度,如果返回0代表无返回数据)
     */
    public int readKernelData(byte[] bsTags, byte[] bsTlvs) {
        int iRet = 0,len = 0,iTagsLen = 0;
        // Sized to the input byte count, which is at least as large as any tag count byteToInt can
        // return.
        int[]  iTags = new int[bsTags.length];
        // A -1 result from an over-long tag makes the loop below run zero times, so the method
        // returns 0 and bsTlvs is left untouched.
        iTagsLen = byteToInt(bsTags, iTags);
        int iBufferLen = 0;
        for (int i = 0; i < iTagsLen; i++) {
            byte[] bVal = new byte[256];
            len = PayWavApiJni.NativeGetTagValue(iTags[i], bVal);
            // Only lengths from 1 to 255 are written. Tags with no value or an out-of-range length
            // are dropped entirely, not written with length 0.
            if(len > 0 && len < 256) {
                // Tags above 0xFFFF are written as three bytes, above 0xFF as two, others as one.
                // For example, 9F36 with a 2-byte value adds 9F 36 02 v1 v2, which is five bytes.
                if(iTags[i] > 255) {
                    if(iTags[i] > 0xffff) {
                        bsTlvs[iBufferLen] = (byte) (iTags[i]>>16 & 0xff);
                        iBufferLen++;
                    }
                    bsTlvs[iBufferLen] = (byte) (iTags[i]>>8 & 0xff);
                    iBufferLen++;
                    bsTlvs[iBufferLen] = (byte)(iTags[i]>>0 & 0xff);
                    iBufferLen++;
                }
                else {
                    bsTlvs[iBufferLen] = (byte)(iTags[i] & 0xff);
                    iBufferLen++;
                }
                // A single length byte is enough because the check above keeps len at or below
                // 255. bsTlvs must be large enough for every entry: its size is not checked, and
                // an overrun throws ArrayIndexOutOfBoundsException.
                bsTlvs[iBufferLen] = (byte)(len & 0xff);
                iBufferLen++;
                System.arraycopy(bVal, 0, bsTlvs, iBufferLen, len & 0xff);
                iBufferLen += (len & 0xff);
            }
        }
        // The return value is the number of bytes written into bsTlvs; it is 0 when no tag had a
        // usable value.
        return iBufferLen;
    }

    /**
     * 读取tag的值并转换为Hex字符串
     *
     * @param tag
     * @return 值的hex字符串，读取失败时为空串
     */
    private String getValByTag(int tag) {
        String strVal = "";
        byte[] buff = new byte[256];
        int retlen = PayWavApiJni.NativeGetTagValue(tag, buff);
        // Only results from 1 to 255 count as a value; anything else yields an empty string, which
        // getTlvByTagLists treats as absent.
        if (retlen > 0 && retlen < 256) {
            // Only the first retlen bytes of the buffer are converted.
            strVal = Funs.bytes2HexString(buff, retlen);
        } else {
            strVal = "";
        }
        return strVal;
    }

    /**
     *读取连续的TLV
     *
     * @param TagList 代表需要读取的tlv列表，如9F26，9F02，9F03
     * @return 代表每一个tag对应的hex数据流拼接，即多个tlv串联
     * 原理是先将tag转换为integer，再获取对应的值，然后将tag、长度、值拼接为hex
     */
    public String getTlvByTagLists(List<String> TagList) {
        String strTlv = "";
        String strVal = "";
        String lenStr = "";
        for (int i = 0; i < TagList.size(); i++) {
            String strTag = TagList.get(i);
            // Each entry is parsed as hex, so a non-hex or null entry throws NumberFormatException
            // and ends the whole call.
            int iTag = Integer.parseInt(strTag, 16);
            strVal = getValByTag(iTag);
            // Tags without a value are left out of the result entirely.
            if (strVal.isEmpty())
                continue;
            else {
                // The tag text is copied as given, so its letter case passes through unchanged.
                strTlv += strTag;
                // The length in bytes is half the hex length, padded to two lowercase hex digits.
                // For example, the 2-byte value 0012 under 9F36 gives 9F36020012, and a 255-byte
                // value gives ff.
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

    /**
     * 输入PIN
     * @param pin       输入的PIN数据
     * @return          导入成功返回true，否则返回false
     */
    public boolean importPin(String pin) {
        int iRet = 0;
        boolean blRet = false;
        if (TextUtils.isEmpty(pin)) {
            return false;
        }
        // Only the length is logged, not the PIN itself.
        LogUtils.d("输入的PIN长度=" + pin.length());
        // The bytes use the default charset while the length sent is the character count; for
        // digit-only PINs the two are equal.
        iRet = PayWavApiJni.NativeImportPin(pin.getBytes(), pin.length());
        // Only a native result of 0 counts as success.
        if (iRet == 0) {
            blRet = true;
        } else {
            blRet = false;
        }

        return blRet;
    }

    /**
     * 导入确认结果
     * @param confirm  true 为确认继续操作，false 为中断流程
     * @return         始终返回true
     */
    public boolean importMsgConfirmRes(boolean confirm) {
        // confirm is not passed on and no native call is made; the result is always true.
        return true;
    }

    /**
     * 导入联机结果
     * @param onlineRes  联机结果
     * @param respCode   联机响应码 8A域信息
     * @param icc55      联机响应的55域信息
     */
    public void importOnlineResp(int onlineRes, String respCode, String icc55) {
        int iRespCodeLen = 0;
        byte[] respCodeAsc = null;
        int iIcc55AscLen = 0;
        byte[] icc55Asc = null;
        // An empty or null field is sent as a null array with length 0.
        if (!TextUtils.isEmpty(respCode)) {
            // The response code and field 55 text are sent as their character bytes, not converted
            // from hex as AID and CAPK data are.
            respCodeAsc = respCode.getBytes();
            iRespCodeLen = respCodeAsc.length;
        }
        if (!TextUtils.isEmpty(icc55)) {
            icc55Asc = icc55.getBytes();
            iIcc55AscLen = icc55Asc.length;
        }
        PayWavApiJni.NativeImportOnlineResp(onlineRes, respCodeAsc, iRespCodeLen, icc55Asc, iIcc55AscLen);
    }

    /**
     * 更新应用参数
     * @param optFlag  1 增加一个AID  2 增加AID list  3 清空AID  4 清空AID list
     * @param aid      aid 信息(hex字符串)
     * @return          true：更新 成功   false：更新失败
     */
    public boolean updateAID(int optFlag, String aid) {
        int iRet = -1;
        boolean blRet = false;
        // Flags 1 and 2 pack the hex text two characters per byte, so a 12-character aid gives a
        // 6-byte buffer. A null aid throws NullPointerException for these flags.
        if (optFlag == 1) {
            byte[] Asc = aid.getBytes();
            byte[] bcd = new byte[Asc.length / 2];
            Funs.AscToBcd(bcd, Asc, Asc.length);
            iRet = PayWavApiJni.NativeUpdateAID(bcd, bcd.length);
        } else if (optFlag == 2) {
            byte[] Asc = aid.getBytes();
            byte[] bcd = new byte[Asc.length / 2];
            Funs.AscToBcd(bcd, Asc, Asc.length);
            iRet = PayWavApiJni.NativeUpdateAIDList(bcd, bcd.length);
        } else if (optFlag == 3) {
            // Flags 3 and 4 ignore aid, so null is accepted there.
            iRet = PayWavApiJni.NativeAIDClear();
        } else if (optFlag == 4) {
            iRet = PayWavApiJni.NativeAIDListClear();
        } else {
            // Any other flag makes no native call and leads to false.
            iRet = -1;
        }
        // Only a native result of 0 is success; anything else is logged and returns false.
        if (iRet == 0) {
            blRet = true;
        } else {
            LogUtils.e("iRet = " + iRet);
            blRet = false;
        }
        return blRet;
    }

    /**
     * 更新CAPK参数
     * @param optFlag 操作标识   1 增加一个CAPK   2 删除CAPK   3 清空CAPK
     * @param capk    CAPK信息(hex字符串)
     * @return        true 为操作成功，false为操作失败
     */
    public boolean updateCAPK(int optFlag, String capk) {
        int iRet = -1;
        boolean blRet = false;
        // Flag 2 converts capk the same way as flag 1, so delete receives the same byte form as
        // add.
        if (optFlag == 1) {
            byte[] Asc = capk.getBytes();
            byte[] bcd = new byte[Asc.length / 2];
            Funs.AscToBcd(bcd, Asc, Asc.length);
            iRet = PayWavApiJni.NativeUpdateCAPK(bcd, bcd.length);
        } else if (optFlag == 2) {
            byte[] Asc = capk.getBytes();
            byte[] bcd = new byte[Asc.length / 2];
            Funs.AscToBcd(bcd, Asc, Asc.length);
            iRet = PayWavApiJni.NativeDeleteCAPK(bcd, bcd.length);
        } else if (optFlag == 3) {
            // Flag 3 ignores capk. Any flag outside 1 to 3 leaves iRet at -1 and returns false
            // without a native call.
            iRet = PayWavApiJni.NativeCAPKClear();
        }
        if (iRet == 0) {
            blRet = true;
        } else {
            LogUtils.e("iRet = " + iRet);
            blRet = false;
        }
        return blRet;

    }

    /**
     * 设置保存终端参数对象
     * 描述    将终端参数拼接为TLV后设置到内核。
     *
     * @param     termPara     终端参数对象
     */
    public void setTermPara(TermParaData termPara) {

        // Builds hex text of tag, length and value triples in a fixed order, then wraps it in a
        // 7F00 template and sends the bytes. Getter values are inserted as given, so they must
        // already be hex; a null termPara, or a null value, throws NullPointerException.
        String strTermPara = "";
        String strTemp = "";
        strTemp = termPara.getTermCode_9F1A();
        strTermPara = strTermPara + "9F1A";
        // The length is the value's hex length divided by 2. Below 16 bytes it is written as 0
        // plus one hex digit, so a 2-byte 9F1A gives 02. From 16 bytes up, it is the quotient and
        // remainder by 16 written as decimal text, so 20 bytes gives 1 then 4, i.e. 14.
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTermTpye_9F35();
        strTermPara = strTermPara + "9F35";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;
        strTemp = termPara.getTermCap_9F33();
        strTermPara = strTermPara + "9F33";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTermAddCap_9F40();
        strTermPara = strTermPara + "9F40";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;


        strTemp = termPara.getPosEntryMode_9F39();
        strTermPara = strTermPara + "9F39";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getAcquirerIdentifier_9F01();
        strTermPara = strTermPara + "9F01";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getIFDsn_9F1E();
        strTermPara = strTermPara + "9F1E";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = "" + (strTemp.length() / 2) / 16;
            String ge = "" + (strTemp.length() / 2) % 16;
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getMerchantCategoryCode_9F15();
        strTermPara = strTermPara + "9F15";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            // From this tag on, the quotient and remainder are written as hex digits, so a 26-byte
            // value gives 1 then a, i.e. 1a.
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getMerchantIdentifier_9F16();
        strTermPara = strTermPara + "9F16";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getMerchantName_9F4E();
        strTermPara = strTermPara + "9F4E";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTerminalId_9F1C();
        strTermPara = strTermPara + "9F1C";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTag_9F918401();
        // Four-byte tags are written as all eight hex characters, followed by the same length
        // rule.
        strTermPara = strTermPara + "9F918401";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTag_9F918404();
        strTermPara = strTermPara + "9F918404";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = termPara.getTag_DF69();
        strTermPara = strTermPara + "DF69";
        if ((strTemp.length() / 2) < 16) {
            strTermPara = strTermPara + "0";
            strTermPara = strTermPara + Integer.toHexString(strTemp.length() / 2);
        } else {
            String shi = Integer.toHexString((strTemp.length() / 2) / 16);
            String ge = Integer.toHexString((strTemp.length() / 2) % 16);
            strTermPara = strTermPara + shi;
            strTermPara = strTermPara + ge;
        }
        strTermPara = strTermPara + strTemp;

        strTemp = "7F00";    // 外层模板tag，后接全部参数的总长度
        String strLen = "";
        // The body length uses the hex quotient and remainder by 16 with no padding. The 14 tags
        // with their length bytes make the body at least 46 bytes even when every value is empty,
        // so the quotient is never 0; a 100-byte body gives the prefix 7F0064.
        String Shi = Integer.toHexString((strTermPara.length() / 2) / 16);
        String Ge = Integer.toHexString((strTermPara.length() / 2) % 16);
        strLen += Shi;
        strLen += "" + Ge;
        strTermPara = strTemp + strLen + strTermPara;
        LogUtils.d("strTermPara=" + strTermPara);
        // The native return code is not read, so this method reports no failure.
        byte[] bTermPara = Funs.StrToHexByte(strTermPara);
        PayWavApiJni.NativeSetTermPara(bTermPara, bTermPara.length);

    }

    @Override
    public void onFindRFCard() {
        // Each check-card callback forwards to the listener saved by checkCard and drops the event
        // while none is set.
        if (mCheckCardListener != null) {
            mCheckCardListener.onFindRFCardWav();
        }
    }

    @Override
    public void onTimeout() {
        if (mCheckCardListener != null) {
            mCheckCardListener.onTimeoutWav();
        }
    }

    @Override
    public void onCanceled() {
        if (mCheckCardListener != null) {
            mCheckCardListener.onCanceledWav();
        }
    }

    @Override
    public void onError(int erroCode, String strErrInfo) {
        if (mCheckCardListener != null) {
            mCheckCardListener.onErrorWav(erroCode, strErrInfo);
        }
    }

    @Override
    public void requestTipsConfirm(String msg) {
        // Each transaction callback forwards to the listener saved by processPayWavKernel and
        // drops the event while none is set.
        if (mPayWavListener != null) {
            mPayWavListener.requestTipsConfirmWav(msg);
        }
    }

    @Override
    public void onRequestOnline(byte[] nfcField) {
        if (mPayWavListener != null) {
            mPayWavListener.onRequestOnlineWav(nfcField);
        }
    }

    @Override
    public void requestImportPin(int type, int lasttimeFlag, String amt) {
        // amt arrives already decoded from GBK by PayWavApiJni.
        if (mPayWavListener != null) {
            mPayWavListener.requestImportPinWav(type, lasttimeFlag, amt);
        }
    }

    @Override
    public void onTransResult(byte result) {
        // result is the low 8 bits of the native int, cut down in PayWavApiJni.
        if (mPayWavListener != null) {
            mPayWavListener.onTransResultWav(result);
        }
    }

    @Override
    public void onErrorInfor(int erroCode, String strErrInfo) {
        if (mPayWavListener != null) {
            mPayWavListener.onErrorInforWav(erroCode, strErrInfo);
        }
    }
}
