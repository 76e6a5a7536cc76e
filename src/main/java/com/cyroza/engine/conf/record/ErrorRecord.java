/*
 * Records a network error; the three setters fill the fields before toLogLine is called.
 */
package com.cyroza.engine.conf.record;

// 联网出错的记录
public final class ErrorRecord extends BaseRecord {
    private long time;
    private Exception exception;
    private String requestId;

    public void setTime(long time) { this.time = time; }
    public void setException(Exception exception) { this.exception = exception; }
    public void setRequestId(String requestId) { this.requestId = requestId; }

    @Override
    public String format() {
        // Fields never set print as "null" for requestId and exception and as 0 for time; the
        // exception appears through its toString.
        return "#E;" + requestId + ';' + time + ';' + exception;
    }
}
