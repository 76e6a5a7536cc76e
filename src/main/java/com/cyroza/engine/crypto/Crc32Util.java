/*
 * Returns the CRC-32 of a string's Constants.CHARSET bytes as an unsigned value held in a long,
 * ranging from 0 to 4294967295.
 */
package com.cyroza.engine.crypto;

import java.util.zip.CRC32;

public final class Crc32Util {

    public static long checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(com.cyroza.engine.util.Constants.CHARSET));
        return crc.getValue();
    }
}
