/*
 * Holds one EMV application's terminal parameters as hex strings and serializes them into a single
 * TLV string. Each field starts with a default value, and setters replace some of them. Calling
 * the public formTLVFormat() makes one tag-length-value record per field through the private
 * helper and joins the records in a fixed order. The result is built from whatever the fields hold
 * at call time.
 */
package com.selderix.i9000s.api.emvkernel;

public class EmvAidData {

    //应用标识符（AID）
    private String strApplicationIdentifier_9F06 = "A0000000041010";
    /**
     * Every value is a hex string with two characters per byte. The helper derives each record's
     * length from this, so values must have an even number of hex digits.
     */
    private String strApplicationSelectionIndicator_DF01 = "01";
    private String strtTACDefault_DF11 = "D84000A800";
    private String strtTACOnline_DF12 = "D84004F800";
    private String strTACDeny_DF13 = "0010000000";
    private String strTerminalFloorLimit_9F1B = "00007530";
    //该字段的值为应用于随机选择的可允许的阀值
    private String strBiasRandomSelectionThreshold_DF15 = "00000000";
    //该字段的值为随机选择联机交易的最大目标百分比
    private String strMaximumTargetPercentage_DF16 = "99";
    private String strTargetpPercentage_DF17 = "99";
    private String strDefaultDDOL_DF14 = "9F3704";
    private String strAidOnlineCapability_DF18 = "01";
    private String strTerminalElectronicCashTransactionLimit_9F7B = "000000002710";
    //该字段为该AID要求作为非接触式的脱机最低限额
    private String strNfcOffLineFloorLimit_DF19 = "000000100000";
    private String strNfcFloorLimit_DF20 = "000000100000";
    //该字段为该AID要求非接触式的限制操持者验证的最低限
    private String strNfcCVMLimit_DF21 = "000000100000";

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrApplicationSelectionIndicator_DF01() {
        return strApplicationSelectionIndicator_DF01;
    }

    public void setStrApplicationSelectionIndicator_DF01(String strApplicationSelectionIndicator_DF01) {
        this.strApplicationSelectionIndicator_DF01 = strApplicationSelectionIndicator_DF01;
    }

    public String getStrtTACDefault_DF11() {
        return strtTACDefault_DF11;
    }

    public void setStrtTACDefault_DF11(String strtTACDefault_DF11) {
        this.strtTACDefault_DF11 = strtTACDefault_DF11;
    }

    public String getStrtTACOnline_DF12() {
        return strtTACOnline_DF12;
    }

    public void setStrtTACOnline_DF12(String strtTACOnline_DF12) {
        this.strtTACOnline_DF12 = strtTACOnline_DF12;
    }

    public String getStrTACDeny_DF13() {
        return strTACDeny_DF13;
    }

    public void setStrTACDeny_DF13(String strTACDeny_DF13) {
        this.strTACDeny_DF13 = strTACDeny_DF13;
    }

    public String getStrTerminalFloorLimit_9F1B() {
        return strTerminalFloorLimit_9F1B;
    }

    public void setStrTerminalFloorLimit_9F1B(String strTerminalFloorLimit_9F1B) {
        this.strTerminalFloorLimit_9F1B = strTerminalFloorLimit_9F1B;
    }

    public String getStrBiasRandomSelectionThreshold_DF15() {
        return strBiasRandomSelectionThreshold_DF15;
    }

    public void setStrBiasRandomSelectionThreshold_DF15(String strBiasRandomSelectionThreshold_DF15) {
        this.strBiasRandomSelectionThreshold_DF15 = strBiasRandomSelectionThreshold_DF15;
    }

    public String getStrMaximumTargetPercentage_DF16() {
        return strMaximumTargetPercentage_DF16;
    }

    public void setStrMaximumTargetPercentage_DF16(String strMaximumTargetPercentage_DF16) {
        this.strMaximumTargetPercentage_DF16 = strMaximumTargetPercentage_DF16;
    }

    public String getStrTargetpPercentage_DF17() {
        return strTargetpPercentage_DF17;
    }

    public void setStrTargetpPercentage_DF17(String strTargetpPercentage_DF17) {
        this.strTargetpPercentage_DF17 = strTargetpPercentage_DF17;
    }

    public String getStrDefaultDDOL_DF14() {
        return strDefaultDDOL_DF14;
    }

    public void setStrDefaultDDOL_DF14(String strDefaultDDOL_DF14) {
        this.strDefaultDDOL_DF14 = strDefaultDDOL_DF14;
    }

    public String getStrAidOnlineCapability_DF18() {
        return strAidOnlineCapability_DF18;
    }

    public void setStrAidOnlineCapability_DF18(String strAidOnlineCapability_DF18) {
        this.strAidOnlineCapability_DF18 = strAidOnlineCapability_DF18;
    }

    /**
     * Builds one record as tag, then a two-hex-digit byte count, then the value. Example: value
     * "AB12" with tag "DF01" is 4 characters, which is 2 bytes, giving "02" and the record
     * "DF0102AB12". A null value throws NullPointerException at the isEmpty check.
     */
    private String formTLVFormat(String strInput, String strTag){
        // An empty value gives a zero-length record with no value part. For example, tag "DF15"
        // gives "DF1500".
        if (strInput.isEmpty()){
            return (strTag + "00");
        }

        // Integer division by two turns hex characters into bytes. The length is written in hex,
        // so 20 characters become 10 bytes, which is written "a" in lowercase.
        String strLen = Integer.toHexString(strInput.length() / 2);
        // Pads single-digit lengths so the length field is always two characters. For example,
        // "9F3704" has 3 bytes, which gives "3" and then "03". This assumes each value is at most
        // 255 bytes, because larger lengths give three or more hex digits.
        if (strLen.length() < 2){
            strLen = "0" + strLen;
        }

        return strTag + strLen + strInput;
    }

    /**
     * Appends 15 records in exactly this order; DF14 comes after DF17. Because values are read at
     * call time, any setter called earlier changes the output. The records are joined with no
     * separator, so a reader must step through them using the tag and length.
     */
    public String formTLVFormat(){
        String strInput = "";

        strInput += formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strInput += formTLVFormat(strApplicationSelectionIndicator_DF01, "DF01");
        strInput += formTLVFormat(strtTACDefault_DF11, "DF11");
        strInput += formTLVFormat(strtTACOnline_DF12, "DF12");
        strInput += formTLVFormat(strTACDeny_DF13, "DF13");
        strInput += formTLVFormat(strTerminalFloorLimit_9F1B, "9F1B");
        strInput += formTLVFormat(strBiasRandomSelectionThreshold_DF15, "DF15");
        strInput += formTLVFormat(strMaximumTargetPercentage_DF16, "DF16");
        strInput += formTLVFormat(strTargetpPercentage_DF17, "DF17");
        strInput += formTLVFormat(strDefaultDDOL_DF14, "DF14");
        strInput += formTLVFormat(strAidOnlineCapability_DF18, "DF18");
        strInput += formTLVFormat(strTerminalElectronicCashTransactionLimit_9F7B, "9F7B");
        strInput += formTLVFormat(strNfcOffLineFloorLimit_DF19, "DF19");
        strInput += formTLVFormat(strNfcFloorLimit_DF20, "DF20");
        strInput += formTLVFormat(strNfcCVMLimit_DF21, "DF21");

        return strInput;
    }
}
