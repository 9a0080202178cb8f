package com.bbpos.bbdevice;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts packet payloads with the session key: triple DES in ECB mode, the data padded with
 * zeros to whole 8-byte blocks. A 16-byte key is used as K1 K2 K1.
 */
final class PacketCipher {
    private PacketCipher() {
    }

    static byte[] encrypt(byte[] data, byte[] key) {
        byte[] fullKey = key;
        if (key.length == 16) {
            fullKey = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, fullKey, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fullKey, "DESede"));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
