/*
 * Wraps a private SharedPreferences file and stores each String value AES/CBC-encrypted under a
 * key derived from the secret. Every write uses a fresh random IV. Optionally, the preference
 * names are replaced by Base64 SHA-256 hashes. Reading needs the same secret and the same
 * encryptKeys setting that were used for writing; otherwise the lookup misses or decryption fails,
 * and getString returns "".
 */
package com.torbelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// SharedPreferences whose values are AES-encrypted with a key derived from the secret (and whose keys are hashed if asked)
public class SecurePreferences {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES works on 16-byte blocks, so CBC needs a 16-byte IV.
     */
    private static final int IV_LENGTH = 16;

    private final String LOG_TAG = getClass().getSimpleName();

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String prefName, String secretKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // SHA-256 always gives 32 bytes, so any secret becomes an AES-256 key, and the same secret
        // always gives the same key.
        this.secretKey = new SecretKeySpec(sha256(secretKey), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String key, String value) {
        if (value == null) {
            // Storing null deletes the entry, which then reads back as "".
            preferences.edit().remove(toKey(key)).commit();
        } else {
            preferences.edit().putString(toKey(key), encrypt(value)).commit();
        }
    }

    // A missing key (or one that cannot be read back with this secret) reads as ""
    public String getString(String key) {
        // The name goes through the same toKey as in put, so encryptKeys must match the setting
        // used when writing.
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return "";
        }
        try {
            return decrypt(stored);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "could not decrypt value of " + key, e);
            return "";
        }
    }

    private String toKey(String key) {
        if (encryptKeys) {
            // The hash is one-way, so stored names cannot be mapped back to the original keys.
            return Base64.encodeToString(sha256(key), Base64.NO_WRAP);
        }
        return key;
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call means the same value encrypts to different text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // The layout is IV then ciphertext. For example, "abc" pads to 16 bytes, giving 16 +
            // 16 = 32 bytes, which Base64 writes as 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) throws GeneralSecurityException {
        byte[] in = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are taken as the IV, and the rest is decrypted.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(Arrays.copyOfRange(in, 0, IV_LENGTH)));
        byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String text) {
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run.
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
