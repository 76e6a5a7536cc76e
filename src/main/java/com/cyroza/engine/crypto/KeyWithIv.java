/*
 * Holds an AES key and IV in package-visible arrays that CryptoProvider reads directly.
 */
package com.cyroza.engine.crypto;

public final class KeyWithIv {
    final byte[] key;
    final byte[] iv;

    KeyWithIv(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }
}
