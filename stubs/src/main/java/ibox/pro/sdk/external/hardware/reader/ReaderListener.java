package ibox.pro.sdk.external.hardware.reader;

/**
 * Stand-in for the payment SDK's reader listener: what a reader plug-in tells the SDK.
 */
public interface ReaderListener {
    enum PinPadKeyCode { KEY_CANCEL }

    enum ReaderEvent { BAD_SWIPE }

    enum TransactionResult { APPROVED, DECLINED, CANCEL, ERROR, EMV_NOT_ALLOWED }

    void onConnectionChanged(boolean connected);
    void onStartInit();
    void onStopInit(boolean success);
    void onWaitingForCard();
    void onCardSwiped(String data);
    void onEvent(ReaderEvent event);
    void onEMVInserted();
    void onNFCDetected();
    void onPinRequest();
    void onPinEntered(String data);
    void onPinPadPressed(PinPadKeyCode key);
    void onPinTimeout();
    /** Sends the request (hex) to the host and returns its reply, BER-TLV hex holding tag 8A. */
    String onProcessOnline(String requestHex);
    void onEMVFinished(TransactionResult result, Object data);
}
