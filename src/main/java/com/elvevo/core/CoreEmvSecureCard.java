/*
 * Holds the card type, KSN and TLV of a chip secure-card read as plain settable fields with no
 * checks; each value stays null until its setter is called.
 */
package com.elvevo.core;

/**
 * Chip data of a secure-card read.
 */
public class CoreEmvSecureCard {
    private String cardType;
    private String ksn;
    private String tlvString;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTlvString() {
        return tlvString;
    }

    public void setTlvString(String tlvString) {
        this.tlvString = tlvString;
    }
}
