package com.selderix.i9000s.api.emvkernel;

/**
 * One certification authority public key for the contact kernel, as hex strings, emitted by
 * formTLVFormat() as plain concatenated TLVs: 9F06 RID, 9F22 index, DF05 expiry, DF02 modulus,
 * DF04 exponent.
 */
public class EmvCapk {
    private String strRid_9F06 = "";
    private String strIndex_9F22 = "";
    private String strExpirationDate_DF05 = "";
    private String strMode_DF02 = "";
    private String strExp_DF04 = "";

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public void setStrIndex_9F22(String strIndex_9F22) {
        this.strIndex_9F22 = strIndex_9F22;
    }

    public void setStrExpirationDate_DF05(String strExpirationDate_DF05) {
        this.strExpirationDate_DF05 = strExpirationDate_DF05;
    }

    public void setStrMode_DF02(String strMode_DF02) {
        this.strMode_DF02 = strMode_DF02;
    }

    public void setStrExp_DF04(String strExp_DF04) {
        this.strExp_DF04 = strExp_DF04;
    }

    // tag + hex byte length + value; lengths of 128 bytes and more get the 81 prefix.
    private String formTLVFormat(String strInput, String strTag) {
        if (strInput == null || strInput.isEmpty()) {
            return strTag + "00";
        }
        String strLen = Integer.toHexString(strInput.length() / 2);
        if (strLen.length() < 2) {
            strLen = "0" + strLen;
        } else if (strInput.length() / 2 >= 128) {
            strLen = "81" + strLen;
        }
        return strTag + strLen + strInput;
    }

    public String formTLVFormat() {
        return formTLVFormat(strRid_9F06, "9F06")
                + formTLVFormat(strIndex_9F22, "9F22")
                + formTLVFormat(strExpirationDate_DF05, "DF05")
                + formTLVFormat(strMode_DF02, "DF02")
                + formTLVFormat(strExp_DF04, "DF04");
    }
}
