/*
 * Defines three byte stages for log text (encode, pack, serialize) and a format name; encode
 * declares key and cipher exceptions, so an implementation may encrypt there.
 */
package com.cyroza.engine.conf.recorder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// 日志记录的编码
public interface LogRecorder {
    /**
     * Callers must handle these checked exceptions even when the implementation in use throws none
     * of them.
     */
    byte[] encode(String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException;

    byte[] pack(byte[] data);

    byte[] serialize(byte[] data);

    String getFormat();
}
