package com.elvevo.core;

/**
 * A sale read from the chip or by tap: the TLV for the host and the KSN it is encrypted under.
 */
public class CoreSaleEmv extends CoreSale {
    private String ksn;
    private String tlvString;

    public CoreSaleEmv(CoreSale sale) {
        super(sale);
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
