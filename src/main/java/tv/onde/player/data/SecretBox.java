/*
 * Seals short strings with AES-GCM under one 256-bit key that is made the first time it is needed
 * and kept Base64-encoded in private preferences. Each stored value is Base64 of a random 12-byte
 * IV followed by the ciphertext and its 128-bit tag, and decrypt reverses that layout. Every
 * failure, including a value that does not authenticate, comes out as
 * GeneralSecurityExceptionWrapper. The key is read through OndeApp.context(), so the application
 * must have started first.
 */
package tv.onde.player.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tv.onde.player.OndeApp;

/** Encrypts stored account names and passwords (AES-GCM, key kept in the app's private storage). */
public final class SecretBox {

    /** Any failure to encrypt or decrypt. */
    public static class GeneralSecurityExceptionWrapper extends Exception {
        /**
         * Carries the original cause, whether a missing algorithm, bad Base64 or a failed tag
         * check.
         */
        GeneralSecurityExceptionWrapper(Throwable cause) {
            super(cause);
        }
    }

    private static final int IV_BYTES = 12;
    /**
     * Loaded once and then reused for the life of the process. It is only touched inside the
     * synchronized key().
     */
    private static SecretKey key;

    private SecretBox() {}

    /** Base64 of IV + ciphertext; null stays null. */
    public static String encrypt(String plain) throws GeneralSecurityExceptionWrapper {
        if (plain == null) return null;
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV on every call, so equal inputs give different outputs. GCM depends
            // on never reusing an IV with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For example, an 8-byte password gives 12 + 8 + 16 = 36 bytes, which is 48 Base64
            // characters. NO_WRAP keeps the value on one line.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            throw new GeneralSecurityExceptionWrapper(e);
        }
    }

    public static String decrypt(String stored) throws GeneralSecurityExceptionWrapper {
        if (stored == null) return null;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the rest is ciphertext plus tag. A wrong key or a
            // changed value fails the tag check in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new GeneralSecurityExceptionWrapper(e);
        }
    }

    /** The key, made on first use; two io threads may ask at once. */
    private static synchronized SecretKey key() throws Exception {
        if (key != null) return key;
        // This depends on OndeApp.onCreate having set the context. Before that, context() is null.
        SharedPreferences prefs = OndeApp.context().getSharedPreferences("secret_box", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes synchronously, so the new key is on disk before anything sealed with
            // it can be stored.
            prefs.edit().putString("key", stored).commit();
        }
        key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        return key;
    }
}
