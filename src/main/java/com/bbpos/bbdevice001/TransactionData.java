package com.bbpos.bbdevice001;

/**
 * One key record of the reader (seven text fields), as a CAPK list or detail answer carries it.
 */
public class TransactionData {

    public String hashValue;
    public String keyInfo;
    public String mode;
    public String typeCode;
    public String extra;
    public String serialNumber;
    public String code;
}
