/*
 * Encrypts data with an RSA private key using PKCS#1 padding; loadPrivateKey always throws, so a
 * caller that loads the key first never reaches the encryption.
 */
package com.cyroza.engine.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

// sdk.conf 的签名私钥属于 SDK 厂商, 不在本程序中: 取不到时签名失败, sdk.conf 保持原样
public final class PrivateKeyStore {

    public static PrivateKey loadPrivateKey() throws GeneralSecurityException {
        throw new GeneralSecurityException("no private key");
    }

    /**
     * Encrypting with a private key is the raw RSA signing operation. Under PKCS#1 v1.5 the data
     * may be at most the key size in bytes minus 11.
     */
    public static byte[] encryptWithPrivateKey(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
