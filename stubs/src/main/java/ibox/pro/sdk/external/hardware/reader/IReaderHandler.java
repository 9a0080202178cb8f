package ibox.pro.sdk.external.hardware.reader;

/**
 * Stand-in for the payment SDK's reader plug-in interface: what the SDK calls on a reader.
 */
public interface IReaderHandler {
    enum ChipTransactionType { PAYMENT, REFUND }

    void setAmount(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);
    void setListener(ReaderListener listener);
    void start();
    void stop();
    void resume();
    void pause();
    boolean isConnected();
    void startAutoConfig();
    void requestPin();
    void cancelRequestPin();
    void requestInsertCard();
    void startEMVTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);
    void startNFCTransaction(ChipTransactionType type, double amount, String currencyCode, int decimalsCount);
    void finalizeTransaction();
    void setCurrencyName(String currencyName);
    void setAcceptSwipe(boolean accept);
    void setAcceptEMV(boolean accept);
    void setAcceptNFC(boolean accept);
    boolean isUSBSupported();
    boolean isEMVSupported();
    boolean isNFCSupported();
    boolean isMultiInputSupported();
    boolean canDetectChip();
    boolean isWireless();
    boolean isPinInputSupported();
    boolean requestSignForSwipe();
    boolean requestSignForEMV();
    boolean requestSignForNFC();
}
