/*
 * Holds one key entry as four preset hex-string fields and serializes them into a single
 * tag-length-value string. formTLVFormat() encodes 9F06, DF32, DF33 and DF34 in that order through
 * the private helper. It then wraps them in a 3F00 template whose length comes from
 * Funs.formTemplateLength and logs the result. Fields are read at call time, so setters must run
 * first.
 */
package com.selderix.i9000s.api.nfc.paywav;

import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

public class CapkData {
    private String strRid_9F06 = "A000000003";
    private String strIndex_DF32 = "92";
    private String strMode_DF33 = "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F";
    private String strExp_DF34 = "03";

    public String getStrRid_9F06() {
        return strRid_9F06;
    }

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public String getStrIndex_DF32() {
        return strIndex_DF32;
    }

    public void setStrIndex_DF32(String strIndex_DF32) {
        this.strIndex_DF32 = strIndex_DF32;
    }

    public String getStrMode_DF33() {
        return strMode_DF33;
    }

    public void setStrMode_DF33(String strMode_DF33) {
        this.strMode_DF33 = strMode_DF33;
    }

    public String getStrExp_DF34() {
        return strExp_DF34;
    }

    public void setStrExp_DF34(String strExp_DF34) {
        this.strExp_DF34 = strExp_DF34;
    }

    /**
     * Writes the byte count, half the number of hex characters, in lowercase hex. Below 16 bytes
     * it is zero-padded (5 bytes gives 05), from 16 to 127 bytes it stands alone, and from 128
     * bytes it gets an 81 prefix (144 bytes gives 8190). Empty input yields the tag plus 00, and
     * null input throws at isEmpty.
     */
    private String formTLVFormat(String strInput, String strTag) {
        if (strInput.isEmpty()) {
            return strTag + "00";
        }
        String strLen = Integer.toHexString(strInput.length() / 2);
        if (strLen.length() < 2) {
            strLen = "0" + strLen;
        } else if ((strInput.length() / 2) >= 128) {
            strLen = "81" + strLen;
        }
        return strTag + strLen + strInput;
    }

    /**
     * The order of the four appends fixes the record order in the output, and the template length
     * is taken only after all four are joined.
     */
    public String formTLVFormat() {
        String str = formTLVFormat(strRid_9F06, "9F06");
        str += formTLVFormat(strIndex_DF32, "DF32");
        str += formTLVFormat(strMode_DF33, "DF33");
        str += formTLVFormat(strExp_DF34, "DF34");

        // The outer length carries the "81" prefix up to 255 bytes and "82" with four digits above
        // that, and its digits are lowercase. For example, a 200-byte body gives "3F0081c8".
        str = "3F00" + Funs.formTemplateLength(str.length() / 2) + str;
        LogUtils.d("formTLVFormat str1=" + str);

        return str;
    }

}
