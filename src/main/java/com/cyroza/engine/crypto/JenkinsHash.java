/*
 * Computes a 32-bit hash over the first length bytes of data.
 */
package com.cyroza.engine.crypto;

// Jenkins one-at-a-time hash
public final class JenkinsHash {

    public static int hash(byte[] data, int length) {
        int h = 0;
        // The loop stops at the shorter of length and data.length, so a length that is too large
        // cannot overrun. A length of 0 hashes to 0.
        for (int i = 0; i < length && i < data.length; i++) {
            h += data[i] & 0xff;
            h += h << 10;
            h ^= h >>> 6;
        }
        h += h << 3;
        h ^= h >>> 11;
        h += h << 15;
        return h;
    }
}
