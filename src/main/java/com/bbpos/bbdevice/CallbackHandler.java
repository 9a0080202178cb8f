package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Extra callbacks for key exchange, master key injection and integrity checks. A listener that also
 * implements this interface receives them; any other listener does not.
 */
public interface CallbackHandler {
    void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);

    void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

    void onReturnIntegrityCheckResult(boolean isAuthentic);
}
