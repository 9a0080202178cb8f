/*
 * Callback interface extending EmvListener with three partner results, each with a success flag
 * and, for two of them, a Hashtable.
 */
package com.bbpos.audiocodec;

import java.util.Hashtable;

public interface PartnerEmvSwipeControllerListener
extends EmvListener {

    public void onReturnPartnerTlv(boolean success, Hashtable tlvData);

    public void onReturnPartnerData(boolean success, Hashtable hashtable);

    public void onReturnPartnerResult(boolean success);
}
