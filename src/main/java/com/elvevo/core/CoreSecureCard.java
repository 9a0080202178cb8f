package com.elvevo.core;

import com.elvevo.core.common.enums.CoreCardEntryMode;

/**
 * The result of a secure-card (token) read made without a sale: how the card was taken and the
 * card data to tokenise.
 */
public class CoreSecureCard {
    private CoreCardEntryMode coreCardEntryMode;
    private CoreTokenMethod coreTokenMethod;

    public CoreCardEntryMode getCoreCardEntryMode() {
        return coreCardEntryMode;
    }

    public void setCoreCardEntryMode(CoreCardEntryMode coreCardEntryMode) {
        this.coreCardEntryMode = coreCardEntryMode;
    }

    public CoreTokenMethod getCoreTokenMethod() {
        return coreTokenMethod;
    }

    public void setCoreTokenMethod(CoreTokenMethod coreTokenMethod) {
        this.coreTokenMethod = coreTokenMethod;
    }
}
