/*
 * Holds one application entry's preset tag values and serializes them into a tag-length-value hex
 * string. Each field goes through the private formTLVFormat helper. The public builders group
 * those records inside length-prefixed 7F00 templates (and, in formTLVFormat, a 7F30 template) and
 * put the DF36 record first, outside every template. Both builders log the result through
 * LogUtils.d and read the fields at call time, so setters must run before building.
 */
package com.selderix.i9000s.api.nfc.paywav;

import com.selderix.i9000s.api.utils.LogUtils;

public class AidData {
    private String strTransType_DF36 = "00";
    private String strApplicationIdentifier_9F06 = "A000000003";
    private String strTerminalTransactionQualifiers_9F66 = "36004000";

    private String strTransactionLimit_9F92810D = "000000010000";
    private String strFloorLimit_9F92810F = "000000008000";
    /**
     * An empty value is still emitted, as the bare tag with length 00 (9F92810E00), rather than
     * being dropped.
     */
    private String strCvmRequiredLimit_9F92810E = "";

    private String strLimitSwitch_9F92810A = "FE00";
    private String strEmvTerminalFloorLimit_9F1B = "00002710";
    private String strKernelToUse_9F928101 = "01";


    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrLimitSwitch_9F92810A() {
        return strLimitSwitch_9F92810A;
    }

    public void setStrLimitSwitch_9F92810A(String strLimitSwitch_9F92810A) {
        this.strLimitSwitch_9F92810A = strLimitSwitch_9F92810A;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrKernelToUse_9F928101() {
        return strKernelToUse_9F928101;
    }

    public void setStrKernelToUse_9F928101(String strKernelToUse_9F928101) {
        this.strKernelToUse_9F928101 = strKernelToUse_9F928101;
    }

    @Override
    public String toString() {
        return "AidData{" +
                "strTransType_DF36='" + strTransType_DF36 + '\'' +
                ", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
                ", strTerminalTransactionQualifiers_9F66='" + strTerminalTransactionQualifiers_9F66 + '\'' +
                ", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
                ", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
                ", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
                ", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
                ", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
                ", strKernelToUse_9F928101='" + strKernelToUse_9F928101 + '\'' +
                '}';
    }

    /**
     * The length is the byte count, which is the input's hex characters divided by two, written in
     * lowercase hex and zero-padded to two digits. For example, A000000003 is 5 bytes and gives
     * 9F0605A000000003. The input must not be null, since isEmpty would throw.
     */
    private String formTLVFormat(String strInput,String strTag) {
        if(strInput.isEmpty() ) {return strTag+"00";}
        String strLen = Integer.toHexString(strInput.length()/2);
        if( strLen.length()<2 ){strLen = "0"+strLen;}
        return strTag + strLen+strInput;
    }

    /**
     * Puts all eight records, 9F06 included, inside one 7F00 template and prepends DF36 outside
     * it. With the defaults the body is 124 characters, or 62 bytes, so the header is 7F003e;
     * toHexString writes lowercase digits.
     */
    public String formTLVFormat1() {
        String str2 = "";
        String strb ="";
        String str1 ="";

        strb += formTLVFormat(strApplicationIdentifier_9F06,"9F06");
        strb += formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
        strb += formTLVFormat(strTransactionLimit_9F92810D,"9F92810D");
        strb += formTLVFormat(strFloorLimit_9F92810F,"9F92810F");
        strb += formTLVFormat(strCvmRequiredLimit_9F92810E,"9F92810E");
        strb += formTLVFormat(strLimitSwitch_9F92810A,"9F92810A");
        strb += formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
        strb += formTLVFormat(strKernelToUse_9F928101,"9F928101");

        // The wrapper length is measured from the finished body, so every record must be appended
        // before this line.
        strb = "7F00"+ Integer.toHexString(strb.length()/2) +strb;

        str1 = formTLVFormat(strTransType_DF36,"DF36");
        str2 = str1+strb;

        LogUtils.d("formTLVFormat str2=" + str2);
        return str2;
    }

    /**
     * Nests two templates: a 7F00 block holding the seven records after 9F06, then a 7F30 block
     * holding 9F06 followed by that 7F00 block. With the defaults the 7F00 body is 108 characters
     * (54 bytes), giving 7F0036. The 7F30 body is 16 + 6 + 108 = 130 characters (65 bytes), giving
     * 7F3041, and DF360100 then goes in front.
     */
    public String  formTLVFormat() {
        String str2 = "";
        String strb ="";
        String str1 ="";



        // In this builder 9F06 sits beside the 7F00 template rather than inside it, which is the
        // only layout difference from formTLVFormat1.
        str2 += formTLVFormat(strApplicationIdentifier_9F06,"9F06");


        strb += formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
        strb += formTLVFormat(strTransactionLimit_9F92810D,"9F92810D");
        strb += formTLVFormat(strFloorLimit_9F92810F,"9F92810F");
        strb += formTLVFormat(strCvmRequiredLimit_9F92810E,"9F92810E");
        strb += formTLVFormat(strLimitSwitch_9F92810A,"9F92810A");
        strb += formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
        strb += formTLVFormat(strKernelToUse_9F928101,"9F928101");
        strb = "7F00"+ Integer.toHexString(strb.length()/2) +strb;

        str2+=strb;
        // This is measured after the 7F00 block is appended, so the 7F30 length covers 9F06 and
        // the whole inner template, including its header.
        str2 ="7F30"+Integer.toHexString(str2.length()/2) + str2;

        str1 = formTLVFormat(strTransType_DF36,"DF36");
        str2 = str1+str2;

        LogUtils.d("formTLVFormat str2=" + str2);
        return str2;
    }




}
