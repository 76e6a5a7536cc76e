/*
 * Provides small X.509 helpers: parse one certificate from bytes, and write a public key as
 * single-line Base64.
 */
package com.cyroza.engine.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class CertificateUtils {

    // 读取 DER 编码的 X.509 证书
    public static Certificate readCertificates(byte[] data) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException e) {
            // A parse failure becomes an unchecked IllegalArgumentException, so callers face no
            // checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    public static String encodePublicKeyValue(PublicKey key) {
        // A null key gives null; NO_WRAP keeps the Base64 output on one line.
        return key == null ? null : Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }
}
