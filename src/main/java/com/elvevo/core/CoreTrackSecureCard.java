/*
 * Mutable holder for the stripe side of a secure-card read: ksn, cardholder name, encrypted track
 * data and card type. Each is a plain string that its setter stores and its getter returns
 * unchanged, with no checks, and an unset field stays null.
 */
package com.elvevo.core;

/**
 * Stripe data of a secure-card read.
 */
public class CoreTrackSecureCard {
    private String ksn;
    private String cardHolderName;
    private String encryptedTrackData;
    private String cardType;

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getEncryptedTrackData() {
        return encryptedTrackData;
    }

    public void setEncryptedTrackData(String encryptedTrackData) {
        this.encryptedTrackData = encryptedTrackData;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
