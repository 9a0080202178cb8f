/*
 * Keeps the settings of one contactless application as hex text with defaults, lets callers read
 * or replace each one, and turns them all into one nested TLV string on demand. Setting a field
 * computes nothing. Every length is derived inside formTLVFormat() from the values held at that
 * moment, so setters may be called in any order before it. The result is DF36, then a 7F30
 * template that holds the 9F06 element followed by a 7F00 template carrying the other 40 fields.
 * The fields are read directly, never through the getters.
 */
package com.selderix.i9000s.api.nfc.paypass;

import com.selderix.i9000s.api.utils.Funs;

/**
 * Holds one contactless application's parameters as hex strings, two characters per byte,
 * pre-filled with defaults. formTLVFormat() turns them into a single TLV string. Each field name
 * ends in the tag it is emitted under.
 */
public class AidData {
    /**
     * Emitted outside both templates, as the first element of the output; the default gives
     * DF360100, one byte with length 01.
     */
    private String strTransType_DF36="00";
    /**
     * The only field placed directly in 7F30 rather than in 7F00. The 14-digit default is 7 bytes,
     * so it is emitted as 9F0607 followed by those digits.
     */
    private String strApplicationIdentifier_9F06="A0000000041010";
    /**
     * Fields that default to an empty string are still emitted, as the tag followed by length 00.
     * They are not left out.
     */
    private String strAcquirerIdentifier_9F01="";
    /**
     * Five bytes by default, emitted as 9F4005 and ten zero digits, 8 bytes in all.
     */
    private String strAdditionalTerminalCapabilities_9F40="0000000000";
    /**
     * Two bytes, so it adds 5 bytes (tag, length and value) to the 7F00 body.
     */
    private String strApplicationVersionNumber_9F09="0002";
    /**
     * DF8117, DF8118 and DF8119 default to one byte each, so each is emitted as its three-byte
     * tag, 01 and the value, e.g. DF81180160.
     */
    private String strCardDataInputCapability_DF8117="00";
    private String strCVMCapabilityPerCVMRequired_DF8118="60";
    private String strCVMCapabilityPerNoCVMRequired_DF8119="08";
    /**
     * Three bytes. The value is kept as opaque hex and never split into its own tags, so the
     * default emits DF811A039F6A04.
     */
    private String strDefaultUDOL_DF811A="9F6A04";
    /**
     * The seven fields from DF8108 to DF810D default to empty, so with defaults they add only
     * their tag plus 00, such as DF810800 or DF6000.
     */
    private String strDSACType_DF8108="";
    private String strDSInput_DF60="";
    private String strDSInput_DF8109="";
    private String strDSODSInfo_DF62="";
    private String strDSODSInfoForReader_DF810A="";
    private String strDSODSTerm_DF63="";
    private String strDSVNTerm_DF810D="";
    /**
     * Four bytes, emitted as 9F1E0411223344.
     */
    private String strInterfaceDeviceSerialNumber_9F1E="11223344";
    /**
     * DF811B and DF810C are one byte each and are emitted in this same order, after 9F1E, inside
     * the 7F00 body.
     */
    private String strKernelConfiguration_DF811B="20";
    private String strKernelID_DF810C="02";
    /**
     * Two bytes, giving the 5-byte element 9F6D020001.
     */
    private String strMagStripeApplicationVersionNumber_9F6D="0001";
    /**
     * DF811E and DF812C are one byte each, emitted as DF811E0110 and DF812C0100.
     */
    private String strMagStripeCVMCapabilityPerCVMRequired_DF811E="10";
    private String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C="00";
    /**
     * Two bytes for DF811C against one for DF811D, so their elements are 6 and 5 bytes:
     * DF811C020000 and DF811D0100.
     */
    private String strMaxLifetimeTransactLogRecord_DF811C="0000";
    private String strMaxNumTransactLogRecords_DF811D="00";
    /**
     * Four bytes by default, giving 9F150411223344.
     */
    private String strMerchantCategoryCode_9F15="11223344";
    /**
     * This field and the next two default to empty. Text values, such as a merchant name, must be
     * given as hex, because the written length is half the character count.
     */
    private String strMerchantIdentifier_9F16="";
    private String strMerchantName_9F4E="";
    private String strMobileSupportIndicator_9F7E="";
    /**
     * The four limit defaults are 6-byte values of twelve hex digits each. Their width sets the
     * length byte written for them.
     */
    private String strReaderContactlessFloorLimit_DF8123="000000010000";
    /**
     * Like DF8123, these three are emitted with length 06. The digits are copied through as they
     * are, and no limit is compared with another here.
     */
    private String strNoOnDeviceCVM_DF8124="000000030000";
    private String strOnDeviceCVM_DF8125="000000050000";
    private String strReaderCVMRequiredLimit_DF8126="000000001000";
    /**
     * One byte, emitted as DF811F0108.
     */
    private String strSecurityCapability_DF811F="08";
    /**
     * The three action-code defaults are five bytes each, written as ten hex digits.
     */
    private String strTerminalActionCodesOnLine_DF8122="0000000000";
    /**
     * The three codes are emitted in declared order, DF8122 then DF8121 then DF8120, each as a
     * 9-byte element such as DF8121050000000000.
     */
    private String strTerminalActionCodesDenial_DF8121="0000000000";
    private String strTerminalActionCodesDefault_DF8120="0000000000";
    /**
     * Empty by default, so only 9F3300 is written.
     */
    private String strTerminalCapabilities_9F33="";
    /**
     * Two bytes, emitted as 9F1A020056.
     */
    private String strTerminalCountryCode_9F1A="0056";
    /**
     * Empty by default, giving 9F1C00.
     */
    private String strTerminalIdentification_9F1C="";
    /**
     * 9F1D defaults to 8 bytes and 9F66 to 4 bytes. A replacement of another width changes the
     * lengths of the enclosing templates too.
     */
    private String strTerminalRiskManagement_9F1D="6CFF000000000000";
    /**
     * One byte, emitted as 9F350122.
     */
    private String strTerminalType_9F35="22";
    /**
     * The last element of the 7F00 body; the default adds 7 bytes, 9F660436004000.
     */
    private String strTerminalTransactionQualifiers_9F66="36004000";


    /**
     * Getters return the stored string itself, with no length or tag added. formTLVFormat() reads
     * the fields directly, so a subclass that overrides a getter does not change the output.
     */
    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * Setters store the value unchecked. It should be hex with an even digit count, because the
     * length is digits halved and rounded down. A null makes formTLVFormat() throw
     * NullPointerException.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        // A two-digit value keeps the output's leading DF3601; a longer value changes only the
        // bytes that come before the 7F30 tag.
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        // A different AID length alters the 7F30 length but leaves the 7F00 length as it was. For
        // example, a 5-byte AID makes the 9F06 element 8 bytes instead of 10.
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }

    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        // Passing "" brings back the form 9F0100; the element cannot be dropped from the output
        // this way.
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }

    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }

    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }

    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }

    public String getStrCardDataInputCapability_DF8117() {
        return strCardDataInputCapability_DF8117;
    }

    public void setStrCardDataInputCapability_DF8117(String strCardDataInputCapability_DF8117) {
        this.strCardDataInputCapability_DF8117 = strCardDataInputCapability_DF8117;
    }

    public String getStrCVMCapabilityPerCVMRequired_DF8118() {
        return strCVMCapabilityPerCVMRequired_DF8118;
    }

    public void setStrCVMCapabilityPerCVMRequired_DF8118(String strCVMCapabilityPerCVMRequired_DF8118) {
        this.strCVMCapabilityPerCVMRequired_DF8118 = strCVMCapabilityPerCVMRequired_DF8118;
    }

    public String getStrCVMCapabilityPerNoCVMRequired_DF8119() {
        return strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public void setStrCVMCapabilityPerNoCVMRequired_DF8119(String strCVMCapabilityPerNoCVMRequired_DF8119) {
        this.strCVMCapabilityPerNoCVMRequired_DF8119 = strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public String getStrDefaultUDOL_DF811A() {
        return strDefaultUDOL_DF811A;
    }

    public void setStrDefaultUDOL_DF811A(String strDefaultUDOL_DF811A) {
        // A replacement UDOL is copied whole as the value, so its length byte counts every byte of
        // the list; e.g. six hex digits give 03.
        this.strDefaultUDOL_DF811A = strDefaultUDOL_DF811A;
    }

    public String getStrDSACType_DF8108() {
        return strDSACType_DF8108;
    }

    public void setStrDSACType_DF8108(String strDSACType_DF8108) {
        this.strDSACType_DF8108 = strDSACType_DF8108;
    }

    public String getStrDSInput_DF60() {
        return strDSInput_DF60;
    }

    public void setStrDSInput_DF60(String strDSInput_DF60) {
        // Giving any DS field a value turns its default tag-plus-00 form into a full element,
        // adding the value's bytes to the 7F00 body.
        this.strDSInput_DF60 = strDSInput_DF60;
    }

    public String getStrDSInput_DF8109() {
        return strDSInput_DF8109;
    }

    public void setStrDSInput_DF8109(String strDSInput_DF8109) {
        this.strDSInput_DF8109 = strDSInput_DF8109;
    }

    public String getStrDSODSInfo_DF62() {
        return strDSODSInfo_DF62;
    }

    public void setStrDSODSInfo_DF62(String strDSODSInfo_DF62) {
        this.strDSODSInfo_DF62 = strDSODSInfo_DF62;
    }

    public String getStrDSODSInfoForReader_DF810A() {
        return strDSODSInfoForReader_DF810A;
    }

    public void setStrDSODSInfoForReader_DF810A(String strDSODSInfoForReader_DF810A) {
        this.strDSODSInfoForReader_DF810A = strDSODSInfoForReader_DF810A;
    }

    public String getStrDSODSTerm_DF63() {
        return strDSODSTerm_DF63;
    }

    public void setStrDSODSTerm_DF63(String strDSODSTerm_DF63) {
        this.strDSODSTerm_DF63 = strDSODSTerm_DF63;
    }

    public String getStrDSVNTerm_DF810D() {
        return strDSVNTerm_DF810D;
    }

    public void setStrDSVNTerm_DF810D(String strDSVNTerm_DF810D) {
        this.strDSVNTerm_DF810D = strDSVNTerm_DF810D;
    }

    public String getStrInterfaceDeviceSerialNumber_9F1E() {
        return strInterfaceDeviceSerialNumber_9F1E;
    }

    public void setStrInterfaceDeviceSerialNumber_9F1E(String strInterfaceDeviceSerialNumber_9F1E) {
        this.strInterfaceDeviceSerialNumber_9F1E = strInterfaceDeviceSerialNumber_9F1E;
    }

    public String getStrKernelConfiguration_DF811B() {
        return strKernelConfiguration_DF811B;
    }

    public void setStrKernelConfiguration_DF811B(String strKernelConfiguration_DF811B) {
        this.strKernelConfiguration_DF811B = strKernelConfiguration_DF811B;
    }

    public String getStrKernelID_DF810C() {
        return strKernelID_DF810C;
    }

    public void setStrKernelID_DF810C(String strKernelID_DF810C) {
        // The kernel id is written out as given; nothing here ties it to the values of the other
        // fields.
        this.strKernelID_DF810C = strKernelID_DF810C;
    }

    public String getStrMagStripeApplicationVersionNumber_9F6D() {
        return strMagStripeApplicationVersionNumber_9F6D;
    }

    public void setStrMagStripeApplicationVersionNumber_9F6D(String strMagStripeApplicationVersionNumber_9F6D) {
        this.strMagStripeApplicationVersionNumber_9F6D = strMagStripeApplicationVersionNumber_9F6D;
    }

    public String getStrMagStripeCVMCapabilityPerCVMRequired_DF811E() {
        return strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public void setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(String strMagStripeCVMCapabilityPerCVMRequired_DF811E) {
        this.strMagStripeCVMCapabilityPerCVMRequired_DF811E = strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public String getStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C() {
        return strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public void setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C) {
        this.strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public String getStrMaxLifetimeTransactLogRecord_DF811C() {
        return strMaxLifetimeTransactLogRecord_DF811C;
    }

    public void setStrMaxLifetimeTransactLogRecord_DF811C(String strMaxLifetimeTransactLogRecord_DF811C) {
        this.strMaxLifetimeTransactLogRecord_DF811C = strMaxLifetimeTransactLogRecord_DF811C;
    }

    public String getStrMaxNumTransactLogRecords_DF811D() {
        return strMaxNumTransactLogRecords_DF811D;
    }

    public void setStrMaxNumTransactLogRecords_DF811D(String strMaxNumTransactLogRecords_DF811D) {
        this.strMaxNumTransactLogRecords_DF811D = strMaxNumTransactLogRecords_DF811D;
    }

    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }

    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }

    public String getStrMerchantIdentifier_9F16() {
        return strMerchantIdentifier_9F16;
    }

    public void setStrMerchantIdentifier_9F16(String strMerchantIdentifier_9F16) {
        this.strMerchantIdentifier_9F16 = strMerchantIdentifier_9F16;
    }

    public String getStrMerchantName_9F4E() {
        return strMerchantName_9F4E;
    }

    public void setStrMerchantName_9F4E(String strMerchantName_9F4E) {
        this.strMerchantName_9F4E = strMerchantName_9F4E;
    }

    public String getStrMobileSupportIndicator_9F7E() {
        return strMobileSupportIndicator_9F7E;
    }

    public void setStrMobileSupportIndicator_9F7E(String strMobileSupportIndicator_9F7E) {
        this.strMobileSupportIndicator_9F7E = strMobileSupportIndicator_9F7E;
    }

    public String getStrReaderContactlessFloorLimit_DF8123() {
        return strReaderContactlessFloorLimit_DF8123;
    }

    public void setStrReaderContactlessFloorLimit_DF8123(String strReaderContactlessFloorLimit_DF8123) {
        // A value wider than twelve digits raises both the DF8123 length byte and the 7F00 body
        // length; e.g. fourteen digits give DF812307.
        this.strReaderContactlessFloorLimit_DF8123 = strReaderContactlessFloorLimit_DF8123;
    }

    public String getStrNoOnDeviceCVM_DF8124() {
        return strNoOnDeviceCVM_DF8124;
    }

    public void setStrNoOnDeviceCVM_DF8124(String strNoOnDeviceCVM_DF8124) {
        this.strNoOnDeviceCVM_DF8124 = strNoOnDeviceCVM_DF8124;
    }

    public String getStrOnDeviceCVM_DF8125() {
        return strOnDeviceCVM_DF8125;
    }

    public void setStrOnDeviceCVM_DF8125(String strOnDeviceCVM_DF8125) {
        this.strOnDeviceCVM_DF8125 = strOnDeviceCVM_DF8125;
    }

    public String getStrReaderCVMRequiredLimit_DF8126() {
        return strReaderCVMRequiredLimit_DF8126;
    }

    public void setStrReaderCVMRequiredLimit_DF8126(String strReaderCVMRequiredLimit_DF8126) {
        this.strReaderCVMRequiredLimit_DF8126 = strReaderCVMRequiredLimit_DF8126;
    }

    public String getStrSecurityCapability_DF811F() {
        return strSecurityCapability_DF811F;
    }

    public void setStrSecurityCapability_DF811F(String strSecurityCapability_DF811F) {
        this.strSecurityCapability_DF811F = strSecurityCapability_DF811F;
    }

    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }

    public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }

    public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }

    public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        // Stored as hex digits, so the two-byte default 0056 must keep its leading zeros; passing
        // "56" gives the one-byte element 9F1A0156.
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalIdentification_9F1C() {
        return strTerminalIdentification_9F1C;
    }

    public void setStrTerminalIdentification_9F1C(String strTerminalIdentification_9F1C) {
        this.strTerminalIdentification_9F1C = strTerminalIdentification_9F1C;
    }

    public String getStrTerminalRiskManagement_9F1D() {
        return strTerminalRiskManagement_9F1D;
    }

    public void setStrTerminalRiskManagement_9F1D(String strTerminalRiskManagement_9F1D) {
        this.strTerminalRiskManagement_9F1D = strTerminalRiskManagement_9F1D;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        // The new value is used from the next formTLVFormat() call on; a string that was already
        // built keeps the old bytes.
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    // Builds tag + one-byte hex length + hex value; an empty value gets length 00.
    private String formTLVFormat(String strInput,String strTag){
        // A null value reaches isEmpty() and throws NullPointerException here.
        if (strInput.isEmpty()){
            // With all defaults, 13 of the 42 fields take this branch, each adding just its tag
            // and 00 to the output.
            return strTag+"00";
        }else{
            // The length is in bytes, so the hex digit count is halved. For example, "0002" under
            // 9F09 gives "02", and the element reads 9F09020002.
            String strLen=Integer.toHexString(strInput.length()/2);
            // toHexString drops leading zeros, so lengths under 16 bytes are padded to two digits.
            // For example, 8 bytes become "08", not "8". Lengths of 16 bytes or more already give
            // two digits.
            if(strLen.length()<2){
                strLen="0"+strLen;
            }
            // Parts are joined as bare hex text with no separators, so the caller measures each
            // result in hex digits. The tag is not checked and is copied as given.
            return strTag+strLen+strInput;
        }
    }

    // Wraps all kernel parameters in 7F00, prefixes the AID, wraps that in 7F30 and prefixes the transaction type.
    public String formTLVFormat(){
        // str3 collects the 7F00 body, strTemp holds the one element built at a time outside 7F00,
        // and str2 becomes the returned string.
        String str1="",str2="",str3="",strTemp="";
        // Elements follow the field declaration order, not tag order. A field added to the class
        // is emitted only once a line for it stands here, at the place its element must appear.
        str3+=formTLVFormat(strAcquirerIdentifier_9F01,"9F01");
        str3+=formTLVFormat(strAdditionalTerminalCapabilities_9F40,"9F40");
        str3+=formTLVFormat(strApplicationVersionNumber_9F09,"9F09");
        str3+=formTLVFormat( strCardDataInputCapability_DF8117,"DF8117");
        str3+=formTLVFormat(strCVMCapabilityPerCVMRequired_DF8118,"DF8118");
        str3+=formTLVFormat(strCVMCapabilityPerNoCVMRequired_DF8119,"DF8119");
        str3+=formTLVFormat(strDefaultUDOL_DF811A,"DF811A");
        str3+=formTLVFormat(strDSACType_DF8108,"DF8108");
        str3+=formTLVFormat(strDSInput_DF60,"DF60");
        str3+=formTLVFormat(strDSInput_DF8109,"DF8109");
        str3+=formTLVFormat(strDSODSInfo_DF62,"DF62");
        str3+=formTLVFormat(strDSODSInfoForReader_DF810A,"DF810A");
        str3+=formTLVFormat(strDSODSTerm_DF63,"DF63");
        str3+=formTLVFormat(strDSVNTerm_DF810D,"DF810D");
        str3+=formTLVFormat(strInterfaceDeviceSerialNumber_9F1E,"9F1E");
        str3+=formTLVFormat( strKernelConfiguration_DF811B,"DF811B");
        str3+=formTLVFormat( strKernelID_DF810C,"DF810C");
        str3+=formTLVFormat(strMagStripeApplicationVersionNumber_9F6D,"9F6D");
        str3+=formTLVFormat( strMagStripeCVMCapabilityPerCVMRequired_DF811E,"DF811E");
        str3+=formTLVFormat( strMagStripeCVMCapabilityPerNoCVMRequired_DF812C,"DF812C");
        str3+=formTLVFormat( strMaxLifetimeTransactLogRecord_DF811C,"DF811C");
        str3+=formTLVFormat( strMaxNumTransactLogRecords_DF811D,"DF811D");
        // With defaults, the 22 elements appended so far hold 106 bytes.
        str3+=formTLVFormat( strMerchantCategoryCode_9F15,"9F15");
        str3+=formTLVFormat(strMerchantIdentifier_9F16,"9F16");
        str3+=formTLVFormat( strMerchantName_9F4E,"9F4E");
        str3+=formTLVFormat( strMobileSupportIndicator_9F7E,"9F7E");
        str3+=formTLVFormat( strReaderContactlessFloorLimit_DF8123,"DF8123");
        str3+=formTLVFormat( strNoOnDeviceCVM_DF8124,"DF8124");
        str3+=formTLVFormat(strOnDeviceCVM_DF8125,"DF8125");
        str3+=formTLVFormat( strReaderCVMRequiredLimit_DF8126,"DF8126");
        str3+=formTLVFormat( strSecurityCapability_DF811F,"DF811F");
        str3+=formTLVFormat(strTerminalActionCodesOnLine_DF8122,"DF8122");
        str3+=formTLVFormat( strTerminalActionCodesDenial_DF8121,"DF8121");
        str3+=formTLVFormat( strTerminalActionCodesDefault_DF8120,"DF8120");
        str3+=formTLVFormat( strTerminalCapabilities_9F33,"9F33");
        str3+=formTLVFormat(strTerminalCountryCode_9F1A,"9F1A");
        str3+=formTLVFormat( strTerminalIdentification_9F1C,"9F1C");
        str3+=formTLVFormat( strTerminalRiskManagement_9F1D, "9F1D");
        str3+=formTLVFormat(  strTerminalType_9F35,"9F35");
        // After this last append, the default body totals 227 bytes (454 hex digits), which is the
        // count handed to formTemplateLength below.
        str3+=formTLVFormat( strTerminalTransactionQualifiers_9F66,"9F66");
        // This length is taken over the finished inner string, so it must come after every element
        // has been appended. 81 means one length byte follows, produced by toHexString without
        // padding; a body over 255 bytes uses 82 and two length bytes. For example, a 200-byte
        // body gives 7F0081C8.
        str3="7F00"+Funs.formTemplateLength(str3.length()/2)+str3;
        // The AID sits outside 7F00 but inside 7F30, so it is built only after 7F00 is closed and
        // is then placed in front of it.
        strTemp=formTLVFormat(strApplicationIdentifier_9F06,"9F06");
        // With the default AID, this puts 10 bytes (9F0607 and seven value bytes) ahead of the
        // 7F00 tag.
        str3=strTemp+str3;
        // The 7F30 length covers the AID element plus the whole 7F00 template, so it is computed
        // only after the AID has been prepended.
        str2="7F30"+Funs.formTemplateLength(str3.length()/2)+str3;
        // The transaction type goes in front of 7F30 and is not counted in either template length.
        strTemp=formTLVFormat(strTransType_DF36,"DF36");
        // With all defaults, the result therefore starts DF3601007F30. The 7F30 body is 227 bytes,
        // plus 10 for 9F06, plus the 7F00 tag and its length field.
        str2=strTemp+str2;
        // Each call builds a fresh string and changes no field, so two calls with no setter call
        // in between return equal text.
        return str2;
    }

}
