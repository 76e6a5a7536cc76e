/*
 * Acts as a pass-through LogRecorder: encode only turns the text into bytes with
 * Constants.CHARSET, pack and serialize return their input unchanged, and the format name is
 * "log".
 */
package com.cyroza.engine.conf.recorder;

import com.cyroza.engine.util.Constants;

// 默认编码: 记录按 UTF-8 原样写出
public final class DefaultLogRecorder implements LogRecorder {

    @Override
    public byte[] encode(String text) {
        return text.getBytes(Constants.CHARSET);
    }

    @Override
    public byte[] pack(byte[] data) {
        return data;
    }

    @Override
    public byte[] serialize(byte[] data) {
        return data;
    }

    @Override
    public String getFormat() {
        return "log";
    }
}
