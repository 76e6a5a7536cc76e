/*
 * Builds one log line from a header holding the current time in milliseconds as hex, a semicolon,
 * and the body that the subclass returns from format().
 */
package com.cyroza.engine.conf.record;

// 一条日志记录: 记录头 + 记录体
public abstract class BaseRecord {

    public abstract String format();

    public String getRecordHeader() {
        return Long.toHexString(System.currentTimeMillis()) + ";";
    }

    public final String toLogLine() {
        return getRecordHeader() + format();
    }
}
