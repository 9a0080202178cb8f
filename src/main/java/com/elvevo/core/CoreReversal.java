package com.elvevo.core;

/**
 * A reversal the host must make: the reader that asked for it, the reference of the approved sale,
 * and the reader's reversal TLV.
 */
public class CoreReversal {
    private final String deviceName;
    private final String uniqueRef;
    private final String reversalData;

    public CoreReversal(String deviceName, String uniqueRef, String reversalData) {
        this.deviceName = deviceName;
        this.uniqueRef = uniqueRef;
        this.reversalData = reversalData;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUniqueRef() {
        return uniqueRef;
    }

    public String getReversalData() {
        return reversalData;
    }
}
