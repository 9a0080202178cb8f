/*
 * Mutable holder of terminal parameter strings, each field preset with a default and named with
 * its tag as a suffix. Getters return the current value and setters overwrite it without any
 * checks, so null or wrongly sized values pass through unchanged to whoever reads them. No method
 * here encodes or combines the values.
 */
package com.selderix.i9000s.api.nfc.paypass;

public class TermParaData {
    /**
     * The defaults are strings of hex digit characters; the class stores them as given and never
     * parses them.
     */
    private String termCode_9F1A="0840";
    private String termTpye_9F35="22";
    private String termCap_9F33="E068C8";
    private String termAddCap_9F40="6000F0B001";
    private String posEntryMode_9F39="07";
    /**
     * AcquirerIdentifier_9F01, MerchantIdentifier_9F16, MerchantName_9F4E and TerminalId_9F1C
     * begin with a capital letter, unlike the other fields, and their setters depend on that
     * difference.
     */
    private String AcquirerIdentifier_9F01="123456789012";
    private String IFDsn_9F1E="3131323233333434";
    private String merchantCategoryCode_9F15="1234";
    private String MerchantIdentifier_9F16="313132323333343435353636373738";
    private String MerchantName_9F4E="313132323333343435353636373738";
    private String TerminalId_9F1C="3132333435363738";
    private String tag_9F918401 = "00000003";
    private String tag_9F918404 = "01";

    private String tag_DF69 = "01";

    public String getTermCode_9F1A() {
        return termCode_9F1A;
    }

    public void setTermCode_9F1A(String termCode_9F1A) {
        this.termCode_9F1A = termCode_9F1A;
    }

    public String getTermTpye_9F35() {
        return termTpye_9F35;
    }

    public void setTermTpye_9F35(String termTpye_9F35) {
        this.termTpye_9F35 = termTpye_9F35;
    }

    public String getTermCap_9F33() {
        return termCap_9F33;
    }

    public void setTermCap_9F33(String termCap_9F33) {
        this.termCap_9F33 = termCap_9F33;
    }

    public String getTermAddCap_9F40() {
        return termAddCap_9F40;
    }

    public void setTermAddCap_9F40(String termAddCap_9F40) {
        this.termAddCap_9F40 = termAddCap_9F40;
    }

    public String getPosEntryMode_9F39() {
        return posEntryMode_9F39;
    }

    public void setPosEntryMode_9F39(String posEntryMode_9F39) {
        this.posEntryMode_9F39 = posEntryMode_9F39;
    }

    public String getAcquirerIdentifier_9F01() {
        return AcquirerIdentifier_9F01;
    }

    public void setAcquirerIdentifier_9F01(String acquirerIdentifier_9F01) {
        // No "this." is needed because the parameter differs from the field only in the case of
        // its first letter. If the parameter were renamed to the field's exact name, this line
        // would assign the parameter to itself and the setter would silently do nothing.
        AcquirerIdentifier_9F01 = acquirerIdentifier_9F01;
    }

    public String getIFDsn_9F1E() {
        return IFDsn_9F1E;
    }

    public void setIFDsn_9F1E(String IFDsn_9F1E) {
        this.IFDsn_9F1E = IFDsn_9F1E;
    }

    public String getMerchantCategoryCode_9F15() {
        return merchantCategoryCode_9F15;
    }

    public void setMerchantCategoryCode_9F15(String merchantCategoryCode_9F15) {
        this.merchantCategoryCode_9F15 = merchantCategoryCode_9F15;
    }

    public String getMerchantIdentifier_9F16() {
        return MerchantIdentifier_9F16;
    }

    public void setMerchantIdentifier_9F16(String merchantIdentifier_9F16) {
        // This relies on the same case-only distinction as setAcquirerIdentifier_9F01, so keep the
        // parameter's lowercase first letter.
        MerchantIdentifier_9F16 = merchantIdentifier_9F16;
    }

    public String getMerchantName_9F4E() {
        return MerchantName_9F4E;
    }

    public void setMerchantName_9F4E(String merchantName_9F4E) {
        MerchantName_9F4E = merchantName_9F4E;
    }

    public String getTerminalId_9F1C() {
        return TerminalId_9F1C;
    }

    public void setTerminalId_9F1C(String terminalId_9F1C) {
        TerminalId_9F1C = terminalId_9F1C;
    }

    public String getTag_9F918401() {
        return tag_9F918401;
    }

    public void setTag_9F918401(String tag_9F918401) {
        this.tag_9F918401 = tag_9F918401;
    }

    public String getTag_9F918404() {
        return tag_9F918404;
    }

    public void setTag_9F918404(String tag_9F918404) {
        this.tag_9F918404 = tag_9F918404;
    }

    public String getTag_DF69() {
        return tag_DF69;
    }

    public void setTag_DF69(String tag_DF69) {
        this.tag_DF69 = tag_DF69;
    }
}
