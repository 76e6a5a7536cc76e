/*
 * Walks the input in two-character steps: a trailing odd digit is ignored, a non-hex pair throws
 * NumberFormatException, and "41ff42" yields "AB".
 */
package com.cyroza.engine.util;

// 十六进制串解码为文本; 非 ASCII 的字节 (原加密部分) 无法还原, 丢弃
public final class StringCodec {

    public static String decode(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (b < 0x80) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }
}
