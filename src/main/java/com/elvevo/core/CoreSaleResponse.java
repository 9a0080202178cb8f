package com.elvevo.core;

/**
 * The host's answer to a sale: its code ("A" is approved), the host's reference, and the issuer
 * TLV handed back to the reader (may be null).
 */
public class CoreSaleResponse {
    private final String code;
    private final String uniqueRef;
    private final String issuerTlv;

    public CoreSaleResponse(String code, String uniqueRef, String issuerTlv) {
        this.code = code;
        this.uniqueRef = uniqueRef;
        this.issuerTlv = issuerTlv;
    }

    public String getCode() {
        return code;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getIssuerTlv() {
        return issuerTlv;
    }
}
