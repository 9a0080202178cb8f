package com.selderix.i9000s.api.InnerScanner;

import java.util.Hashtable;

/**
 * 内置扫码结果回调: isSucess true with "barcode", false with "errorMessage".
 */
public interface InnerScannerListtener {
    void onReturnBarcode(boolean isSucess, Hashtable<String, String> data);
}
