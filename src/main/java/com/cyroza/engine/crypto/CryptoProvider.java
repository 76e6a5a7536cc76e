/*
 * Decrypts Base64 AES/CBC/PKCS5Padding text with a KeyWithIv and returns the plaintext as UTF-8;
 * create and getDecryptor both just hand back an instance.
 */
package com.cyroza.engine.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC/PKCS5Padding, 密文为 Base64 文本
public final class CryptoProvider {

    public static CryptoProvider create() {
        return new CryptoProvider();
    }

    public CryptoProvider getDecryptor() {
        return this;
    }

    /**
     * Any failure returns null instead of throwing, including bad Base64, a wrong key or IV
     * length, or bad padding, so callers must check the result for null.
     */
    public String decrypt(String content, KeyWithIv key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.key, "AES"), new IvParameterSpec(key.iv));
            return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
