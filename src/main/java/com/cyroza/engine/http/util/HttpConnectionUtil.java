/*
 * Tests bit flags inside a loosely typed setting value.
 */
package com.cyroza.engine.http.util;

public final class HttpConnectionUtil {

    // sdk.http.connection 的值中是否设置了 bit 位
    public static boolean hasFlag(Object value, int bit) {
        if (value == null) {
            return false;
        }
        try {
            // The value's text is trimmed and parsed as a decimal number. For example, " 6 " with
            // bit 2 gives true and with bit 1 gives false. A null or non-numeric value gives
            // false.
            return (Integer.parseInt(String.valueOf(value).trim()) & bit) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
