package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionMode;
import com.elvevo.core.common.enums.TransactionType;

import java.math.BigDecimal;

/**
 * A card-present sale. It holds the amounts that make it up (for example the base amount, tip and
 * tax); the reader is asked for their sum. Once the card is read the sale becomes a CoreSaleEmv
 * (chip or tap) or a CoreSaleTrack (swipe) that carries the card data.
 */
public class CoreSale {
    private final BigDecimal[] amounts;
    private CoreTransactionMode transactionMode;
    private TransactionType transactionType = TransactionType.SALE;
    private String cardType;
    private String cardHolderName;
    private boolean fallback;
    private boolean moto;

    public CoreSale(BigDecimal... amounts) {
        this.amounts = amounts;
    }

    /**
     * Copies every field of another sale, used when the sale is turned into its EMV or track form.
     */
    protected CoreSale(CoreSale sale) {
        this.amounts = sale.amounts;
        this.transactionMode = sale.transactionMode;
        this.transactionType = sale.transactionType;
        this.cardType = sale.cardType;
        this.cardHolderName = sale.cardHolderName;
        this.fallback = sale.fallback;
        this.moto = sale.moto;
    }

    public BigDecimal[] getAmounts() {
        return amounts;
    }

    public CoreTransactionMode getTransactionMode() {
        return transactionMode;
    }

    public void setTransactionMode(CoreTransactionMode transactionMode) {
        this.transactionMode = transactionMode;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public boolean isMoto() {
        return moto;
    }

    public void setMoto(boolean moto) {
        this.moto = moto;
    }
}
