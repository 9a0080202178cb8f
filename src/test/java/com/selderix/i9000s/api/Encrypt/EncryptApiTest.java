/*
 * Checks DUKPT key injection and data encryption through SelderixDeviceController, driving it with
 * Events and waiting on the listener callbacks it records. The first test makes the terminal's RSA
 * key and reads the public key back. It encrypts the session keys under that key with the JDK,
 * injects them, then compares DUKPT encryption with both MAC modes on one data block. The second
 * test checks the error reported when no keys were injected. Each test gets a fresh key folder
 * through a system property set before the controller is built.
 */
package com.selderix.i9000s.api.Encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selderix.i9000s.api.Events;
import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.SelderixDeviceController.EncryptionKeyUsage;
import com.selderix.i9000s.api.SelderixDeviceController.EncryptionMethod;
import com.selderix.i9000s.api.SelderixDeviceController.EncryptionPaddingMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Hashtable;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class EncryptApiTest {
    static final String MSR_KSN = "FFFF9876543210";
    /** KSN + IPEK for MSR, EMV, PIN and MAC, as the host sends them under the terminal's RSA key. */
    static final String SESSION_KEYS = MSR_KSN + "6AC292FAA1315B4D858AB3A3D7D5933A"
            + "FFFF9876543211" + "0123456789ABCDEFFEDCBA9876543210"
            + "FFFF9876543212" + "11111111111111112222222222222222"
            + "FFFF9876543213" + "33333333333333334444444444444444";

    @Rule
    public TemporaryFolder keyDir = new TemporaryFolder();
    private final Events events = new Events();
    private SelderixDeviceController controller;

    @Before
    public void setUp() {
        // Set before events.controller() so the controller built there sees this test's empty
        // folder.
        System.setProperty("selderix.keydir", keyDir.getRoot().getPath());
        controller = events.controller();
    }

    @After
    public void tearDown() {
        // Cleared so the folder path, deleted by the rule after the test, does not reach later
        // tests.
        System.clearProperty("selderix.keydir");
    }

    @Test
    public void sessionKeysSentUnderTheRsaKeyDriveDukptEncryptionAndBothMacs() throws Exception {
        assertEquals(0, controller.generateRsaKey());
        controller.getRsaPK();
        events.await("onReturnGetRsaPkResult true", 5000);
        String pem = (String) events.<Hashtable<String, String>>arg("onReturnGetRsaPkResult", 1).get("Pk");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\n", ""))));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // SESSION_KEYS is 4 × (7 + 16) = 92 bytes; the ciphertext goes to inject as hex, the form
        // encSK takes.
        inject(HexFormat.of().formatHex(rsa.doFinal(HexFormat.of().parseHex(SESSION_KEYS))));

        Hashtable<String, String> enc = encrypt(EncryptionMethod.DUKPT_EN);
        // The reported KSN is the injected MSR KSN with a 6-hex-digit counter, which is 1 for the
        // first encryption: FFFF9876543210 + 000001.
        assertEquals(MSR_KSN + "000001", enc.get("KSN"));
        // A second call on the same data must give other ciphertext, as the counter has moved on.
        assertNotEquals(enc.get("encData"), encrypt(EncryptionMethod.DUKPT_EN).get("encData"));

        // injecting again (this time encrypted by the terminal itself) restarts the counter, and
        // on one block both MACs equal the 3DES encryption under the same transaction key
        inject(controller.RsaPkEncrypt(SESSION_KEYS));
        // The data is 16 hex digits, 8 bytes, exactly one 3DES block, so zero padding adds nothing
        // and a one-block CBC MAC equals that block's encryption under the same key.
        assertEquals(enc.get("encData"), encrypt(EncryptionMethod.MAC_CBC).get("mac"));
        inject(controller.RsaPkEncrypt(SESSION_KEYS));
        Hashtable<String, String> mac = encrypt(EncryptionMethod.MAC_ANSI_X9_19);
        assertEquals(enc.get("encData"), mac.get("mac"));
        // Counter 1 again shows that the reinjection restarted it.
        assertEquals(MSR_KSN + "000001", mac.get("KSN"));
    }

    @Test
    public void encryptionWithoutInjectedKeysFails() throws Exception {
        controller.encryptDataWithSettings(settings(EncryptionMethod.DUKPT_EN));
        events.await("onReturnEncryptDataResult false", 2000);
        // Compared verbatim with the controller's message; no keys were injected into this test's
        // fresh key folder.
        assertEquals("DukptGetKey mode3 err iRet=-2",
                events.<Hashtable<String, String>>arg("onReturnEncryptDataResult", 1).get("errorMessage"));
    }

    /**
     * Injects encSK as DUKPT session keys and waits up to 5 s for a successful result, failing the
     * test otherwise.
     */
    private void inject(String encSK) throws InterruptedException {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("KeyType", "DUKPT");
        data.put("encSK", encSK);
        controller.injectSessionKey(data);
        events.await("onReturnInjectSessionKeyResult true", 5000);
    }

    /**
     * Encrypts the fixed 8-byte block with the given method and returns the callback's second
     * argument, a table whose keys depend on the method (encData, mac, KSN).
     */
    private Hashtable<String, String> encrypt(EncryptionMethod method) throws InterruptedException {
        controller.encryptDataWithSettings(settings(method));
        events.await("onReturnEncryptDataResult true", 2000);
        return events.arg("onReturnEncryptDataResult", 1);
    }

    private static Hashtable<String, Object> settings(EncryptionMethod method) {
        Hashtable<String, Object> s = new Hashtable<>();
        s.put("encryptionMethod", method);
        s.put("data", "0123456789ABCDEF");
        s.put("encryptionPaddingMethod", EncryptionPaddingMethod.ZERO_PADDING);
        s.put("KSN", "00000000000000000000");
        s.put("keyUsage", EncryptionKeyUsage.MSR);
        return s;
    }
}
