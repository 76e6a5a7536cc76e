/*
 * Delegates to Md5Helper.md5Text, which gives a lowercase hex MD5, or null for null text.
 */
package com.cyroza.engine.crypto;

public final class Md5Util {

    public static String md5Hex(String text) {
        return Md5Helper.md5Text(text);
    }
}
