/*
 * encrypt and decrypt build a fresh Cipher from the seed on each call, so the same seed yields the
 * same key and decrypt reverses encrypt. Any failure, such as a padding error or bad Base64, is
 * rethrown unchecked as a RuntimeException.
 */
package lib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB with a 128-bit key taken from the SHA-256 of the seed; cipher text is Base64.
 */
public class AesECB {

    public static String encrypt(String str, String seed) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(str.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line with no trailing newline.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String str, String seed) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(str, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Cipher cipher(int mode, String seed) throws Exception {
        // Only the first 16 of the 32 digest bytes are kept, which gives an AES-128 key.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
