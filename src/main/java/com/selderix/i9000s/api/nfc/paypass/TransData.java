/*
 * Mutable holder of integer transaction inputs, read and written through plain getters and
 * setters. Type, currency code, both amounts and account type start at 0 until set. The two
 * balances start at 100, the category code at 1 and the currency exponent at 2.
 */
package com.selderix.i9000s.api.nfc.paypass;

public class TransData {
    private int bTranstype;
    private int TransCurrCode;
    /**
     * Amounts are plain int, so values above 2147483647 cannot be held, and the setters accept
     * negative values unchecked.
     */
    private int iAmount;
    private int iAountBack;
    private int accountType;

    /**
     * Both balance fields default to 100 independently of each other, and setting one leaves the
     * other unchanged.
     */
    private int balanceBeforeGac=100;
    private int balanceAferGac=100;

    private int transCategoryCode=1;
    private int transCurrExp=2;

    public int getbTranstype() {
        return bTranstype;
    }

    public int getTransCurrCode() {
        return TransCurrCode;
    }

    public int getiAmount() {
        return iAmount;
    }

    public int getiAountBack() {
        return iAountBack;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getBalanceBeforeGac() {
        return balanceBeforeGac;
    }

    public int getBalanceAferGac() {
        return balanceAferGac;
    }

    public int getTransCategoryCode() {
        return transCategoryCode;
    }

    public int getTransCurrExp() {
        return transCurrExp;
    }

    public void setbTranstype(int bTranstype) {
        this.bTranstype = bTranstype;
    }

    public void setTransCurrCode(int transCurrCode) {
        TransCurrCode = transCurrCode;
    }

    public void setiAmount(int iAmount) {
        this.iAmount = iAmount;
    }

    public void setiAountBack(int iAountBack) {
        this.iAountBack = iAountBack;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setBalanceBeforeGac(int balanceBeforeGac) {
        this.balanceBeforeGac = balanceBeforeGac;
    }

    public void setBalanceAferGac(int balanceAferGac) {
        this.balanceAferGac = balanceAferGac;
    }

    public void setTransCategoryCode(int transCategoryCode) {
        this.transCategoryCode = transCategoryCode;
    }

    public void setTransCurrExp(int transCurrExp) {
        this.transCurrExp = transCurrExp;
    }
}
