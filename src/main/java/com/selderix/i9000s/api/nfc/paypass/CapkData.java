/*
 * Holds four hex-string fields, preset with defaults and replaceable through setters, and
 * serializes them as TLV hex text: the public formTLVFormat encodes each field as tag, length and
 * value through the private overload, then wraps the joined result in a 7F11 template.
 */
package com.selderix.i9000s.api.nfc.paypass;

public class CapkData {
    private String strRid_9F06="A000000004";
    private String strIndex_DF33="FA";
    private String strMode_DF34="A90FCD55AA2D5D9963E35ED0F440177699832F49C6BAB15CDAE5794BE93F934D4462D5D12762E48C38BA83D8445DEAA74195A301A102B2F114EADA0D180EE5E7A5C73E0C4E11F67A43DDAB5D55683B1474CC0627F44B8D3088A492FFAADAD4F42422D0E7013536C3C49AD3D0FAE96459B0F6B1B6056538A3D6D44640F94467B108867DEC40FAAECD740C00E2B7A8852D";
    private String strExp_DF35="03";

    public String getStrRid_9F06() {
        return strRid_9F06;
    }

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public String getStrIndex_DF33() {
        return strIndex_DF33;
    }

    public void setStrIndex_DF33(String strIndex_DF33) {
        this.strIndex_DF33 = strIndex_DF33;
    }

    public String getStrMode_DF34() {
        return strMode_DF34;
    }

    public void setStrMode_DF34(String strMode_DF34) {
        this.strMode_DF34 = strMode_DF34;
    }

    public String getStrExp_DF35() {
        return strExp_DF35;
    }

    public void setStrExp_DF35(String strExp_DF35) {
        this.strExp_DF35 = strExp_DF35;
    }

    // Builds tag + hex length + hex value; lengths of 128 to 255 bytes get the 81 prefix, longer ones 82.
    private String formTLVFormat(String strInput,String strTag){
        // An empty value still emits its tag, followed by the zero length "00".
        if (strInput.isEmpty()){
            return strTag+"00";
        }else{
            // The byte count is half the hex character count, and the lowercase hex from
            // toHexString is kept as is.
            String strLen=Integer.toHexString(strInput.length()/2);
            // Single-digit lengths are zero-padded, e.g. 5 bytes gives "5", then "05".
            if(strLen.length()<2){
                strLen="0"+strLen;
            }else if(strInput.length()/2>255){
                // E.g. 300 bytes gives "12c", written as "82012c".
                strLen="820"+strLen;
            }else if(strInput.length()/2>=128){
                // E.g. 144 bytes gives "90", written as "8190".
                strLen="81"+strLen;
            }

            return strTag+strLen+strInput;
        }
    }

    // Wraps the key fields in a 7F11 template.
    public String formTLVFormat(){
        // Fields are always emitted in the order 9F06, DF33, DF34, DF35.
        String str1="";
        str1=formTLVFormat(strRid_9F06,"9F06");
        str1+=formTLVFormat(strIndex_DF33,"DF33");
        str1+=formTLVFormat(strMode_DF34,"DF34");
        str1+=formTLVFormat(strExp_DF35,"DF35");
        // The outer length is measured after all four elements are joined. Up to 255 bytes, it is
        // written as 81 plus one byte.
        if (str1.length()/2<=255){
            // E.g. 170 joined bytes give "aa", so the result starts with "7F1181aa".
            str1="7F1181"+Integer.toHexString(str1.length()/2)+str1;
        }
        else {
            str1="7F11820"+Integer.toHexString(str1.length()/2)+str1;
        }
        return str1;
    }
}
