/*
 * Builds the terminal's RSA key pair and encrypts four KSN and IPEK pairs under its public key. It
 * injects them as DUKPT keys, then encrypts one data string with each EncryptionMethod. Each
 * asynchronous step waits in Events.await for its callback before the next one starts.
 */
package com.selderix.i9000s.api;

import com.selderix.i9000s.api.SelderixDeviceController.EncryptionKeyUsage;
import com.selderix.i9000s.api.SelderixDeviceController.EncryptionMethod;
import com.selderix.i9000s.api.SelderixDeviceController.EncryptionPaddingMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Makes the terminal's RSA key, injects DUKPT session keys sent under it, then encrypts and MACs
 * data with the DUKPT keys (key files in a fresh directory).
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionExample {
    @Test
    public void rsaDukptAndMacs() throws Exception {
        System.setProperty("selderix.keydir", Files.createTempDirectory("keys").toString());
        Events events = new Events();
        SelderixDeviceController controller = events.controller();
        System.out.println("generateRsaKey: " + controller.generateRsaKey());
        controller.getRsaPK();
        // Awaiting the public key makes it available before the session keys are encrypted.
        events.await("onReturnGetRsaPkResult", 5000);
        // KSN (7 bytes) + IPEK (16 bytes) for MSR, EMV, PIN and MAC
        String keys = "FFFF9876543210" + "6AC292FAA1315B4D858AB3A3D7D5933A" + "FFFF9876543211" + "0123456789ABCDEFFEDCBA9876543210"
                + "FFFF9876543212" + "11111111111111112222222222222222" + "FFFF9876543213" + "33333333333333334444444444444444";
        // The four pairs total 4 × (7 + 16) = 92 bytes, or 184 hex digits, encrypted in one call.
        String encSK = controller.RsaPkEncrypt(keys);
        // The output is hex, so length / 2 is the byte count; only the first 32 hex digits (16
        // bytes) print.
        System.out.println("session keys under the RSA key: " + encSK.substring(0, 32) + "... (" + encSK.length() / 2 + " bytes)");
        Hashtable<String, String> inject = new Hashtable<>();
        inject.put("KeyType", "DUKPT");
        inject.put("encSK", encSK);
        controller.injectSessionKey(inject);
        events.await("onReturnInjectSessionKeyResult", 5000);
        // Every method gets the same data, padding, IV and MSR key usage, and each result is
        // awaited for up to 2 s before the next request.
        for (EncryptionMethod method : EncryptionMethod.values()) {
            Hashtable<String, Object> s = new Hashtable<>();
            s.put("encryptionMethod", method);
            s.put("data", "4761739001010119D22122011143804400000");
            s.put("encryptionPaddingMethod", EncryptionPaddingMethod.ZERO_PADDING);
            s.put("initialVector", "0000000000000000");
            s.put("KSN", "00000000000000000000");
            s.put("keyUsage", EncryptionKeyUsage.MSR);
            controller.encryptDataWithSettings(s);
            System.out.println(method + ": " + events.await("onReturnEncryptDataResult", 2000));
        }
    }
}
