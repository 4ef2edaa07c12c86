package com.pelsavio.tmmssuite.util;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads values the app keeps encrypted: Base64 text holding a 16-byte IV followed by
 * AES/CBC/PKCS5Padding cipher text, keyed with the first 16 bytes of the SHA-256 digest of the seed.
 */
public class Encryption {

    private static final String LOG_TAG = LogTagUtil.getTag(Encryption.class);

    /** Returns the plain text, or "" when the text is empty or does not decrypt. */
    public static String decrypt(String seed, String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            Log.d(LOG_TAG, "decrypt failed: " + e);
            return "";
        }
    }
}
