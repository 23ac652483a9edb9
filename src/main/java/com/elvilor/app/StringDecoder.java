/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and IV held
 * as fixed fields and Base64 for the cipher text. Callers reach it through the shared instance
 * made on first use. The public methods are synchronized. Failures inside the private helpers are
 * logged and give null, which the public methods return as is. The empty-string default only
 * covers an exception that escapes a helper.
 */
package com.elvilor.app;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringDecoder {

    private final String iv;
    private final String key;

    public StringDecoder() {
        iv = "rjEXxnNrXSQhVdVt";
        key   = "tVdVhQSXrNnxXEjr";
    }

    private static StringDecoder instance = null;

    /**
     * Made lazily on first call; every instance holds the same key and IV, so results do not
     * depend on which instance is used.
     */
    public static StringDecoder getInstance() {
        if (instance == null) {
            instance = new StringDecoder();
        }
        return instance;
    }

    public synchronized String encrypt(String data) {
        String out = "";
        try {
            out = encryptData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    public synchronized String decrypt(String data) {
        String out = "";
        try {
             out = decryptData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    private String encryptData(String data) {
        try {
            IvParameterSpec iv = new IvParameterSpec(this.iv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // Base64.DEFAULT ends the output with a line break, which trim removes.
            return Base64.encodeToString(encrypted, Base64.DEFAULT).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("2.05",data);
        }
        return null;
    }

    private String decryptData(String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(this.iv.getBytes());
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // The input is Base64-decoded before deciphering; bad Base64, a wrong key or bad
            // padding throws and lands in the catch below.
            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            return new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("2.05",encrypted);
        }
        return null;
    }

    public String getKey() {
        return key;
    }
}
