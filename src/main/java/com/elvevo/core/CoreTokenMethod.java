package com.elvevo.core;

/**
 * Card data a token is made from: either the chip data or the stripe data, never both.
 */
public class CoreTokenMethod {
    private final CoreEmvSecureCard emvSecureCard;
    private final CoreTrackSecureCard trackSecureCard;

    public CoreTokenMethod(CoreEmvSecureCard emvSecureCard) {
        this.emvSecureCard = emvSecureCard;
        this.trackSecureCard = null;
    }

    public CoreTokenMethod(CoreTrackSecureCard trackSecureCard) {
        this.emvSecureCard = null;
        this.trackSecureCard = trackSecureCard;
    }

    public CoreEmvSecureCard getEmvSecureCard() {
        return emvSecureCard;
    }

    public CoreTrackSecureCard getTrackSecureCard() {
        return trackSecureCard;
    }
}
