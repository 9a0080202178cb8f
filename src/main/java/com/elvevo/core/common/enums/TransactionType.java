package com.elvevo.core.common.enums;

/**
 * Kind of request a sale makes at the host. OFFLINE_DECLINE is the advice sent for a sale the
 * card declined offline.
 */
public enum TransactionType {
    SALE,
    OFFLINE_DECLINE
}
