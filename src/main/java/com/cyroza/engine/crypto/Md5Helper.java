/*
 * Computes MD5 digests as lowercase hex for text, bytes and files. Every variant ends in toHex,
 * which writes two characters per byte, so each MD5 string is 32 characters long.
 */
package com.cyroza.engine.crypto;

import com.cyroza.engine.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5, 小写十六进制
public final class Md5Helper {

    /**
     * Creates a fresh MessageDigest on each call, because a digest object keeps state between
     * updates. A missing MD5 algorithm becomes an unchecked IllegalStateException.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns negative bytes into 00 to ff, so -1 is written as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String md5Bytes(byte[] data) {
        return toHex(md5().digest(data));
    }

    public static String md5Text(String text) {
        // Null text yields null instead of throwing.
        return text == null ? null : md5Bytes(text.getBytes(com.cyroza.engine.util.Constants.CHARSET));
    }

    // 16 位 (中间一段)
    public static String md5Short(String text) {
        // Returns characters 8 to 23 of the 32-character digest. Null text throws
        // NullPointerException here, because md5Text returns null.
        return md5Text(text).substring(8, 24);
    }

    public static String md5FileStream(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = md5();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks, so a large file is never held in memory at once.
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            // A missing or unreadable file gives null; the stream is closed on both paths.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static String md5File(String path) {
        return md5FileStream(path);
    }

    public static String md5File(File file) {
        return md5FileStream(file.getAbsolutePath());
    }
}
