/*
 * Returns the SHA-256 of a string's Constants.CHARSET bytes as 64 lowercase hex characters,
 * reusing Md5Helper.toHex.
 */
package com.cyroza.engine.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Util {

    public static String sha256Hex(String text) {
        try {
            // Null text throws NullPointerException; unlike md5Text, there is no null guard here.
            return Md5Helper.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(com.cyroza.engine.util.Constants.CHARSET)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
