/*
 * Creates a KeyWithIv, whose constructor is package-private; the arrays passed in are stored as
 * they are.
 */
package com.cyroza.engine.crypto;

public final class AesCryptoProvider {

    public static KeyWithIv createKey(byte[] key, byte[] iv) {
        return new KeyWithIv(key, iv);
    }
}
