/*
 * Encrypts a whole file in memory with the cipher named by transform, using a key derived from
 * that same name.
 */
package com.cyroza.engine.crypto;

import com.cyroza.engine.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// 以 transform 为密钥和 IV 的 AES 文件加密
public final class AesEncryptor {
    public static final String IV_TRANSFORM = "AES/CBC/PKCS5Padding";
    private final String transform;

    public AesEncryptor(String transform) {
        this.transform = transform;
    }

    public void encryptFile(File source, File target) throws IOException, GeneralSecurityException {
        // The key is the first 16 hex characters of the MD5 of the transform string, taken as
        // UTF-8, which gives 16 bytes and so AES-128. The same bytes also serve as the IV.
        byte[] key = Md5Helper.md5Text(transform).substring(0, 16).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance(transform);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // The source is read fully into memory, and the target is overwritten because append is
        // false.
        IoUtils.writeBytes(cipher.doFinal(IoUtils.readBytes(source)), target, false);
    }
}
