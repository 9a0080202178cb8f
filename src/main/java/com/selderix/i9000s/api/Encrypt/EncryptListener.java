/*
 * Callbacks through which EncryptApi reports each outcome as a success flag plus a table of named
 * results or an errorMessage.
 */
package com.selderix.i9000s.api.Encrypt;

import java.util.Hashtable;

public interface EncryptListener {
	public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
	public void onReturnGetRsaPkResult(boolean isSuccess, Hashtable<String, String> data);
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);
}
