package com.elvevo.core;

/**
 * A sale read from the magnetic stripe: the encrypted track, its KSN, and the PIN block where the
 * card type asks for a PIN.
 */
public class CoreSaleTrack extends CoreSale {
    private String ksn;
    private String encryptedTrackData;
    private String encryptedPinBlock;
    private String pinBlockKsn;

    public CoreSaleTrack(CoreSale sale) {
        super(sale);
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public String getEncryptedPinBlock() {
        return encryptedPinBlock;
    }

    public void setEncryptedPinBlock(String encryptedPinBlock) {
        this.encryptedPinBlock = encryptedPinBlock;
    }

    public String getPinBlockKsn() {
        return pinBlockKsn;
    }

    public void setPinBlockKsn(String pinBlockKsn) {
        this.pinBlockKsn = pinBlockKsn;
    }
}
