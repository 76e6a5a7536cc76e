/*
 * Every call records its time, so calls that keep arriving faster than timeout keep returning
 * true. The first call returns false, and elapsedRealtime keeps the gaps correct across wall-clock
 * changes and device sleep.
 */
package com.cyroza.engine.util;

import android.os.SystemClock;

// 去抖: 距上次调用不足 timeout 毫秒时返回 true
public final class TimeoutCache {
    private final long timeout;
    /**
     * -1 marks that no call has happened yet.
     */
    private long last = -1;

    public TimeoutCache(long timeout) {
        this.timeout = timeout;
    }

    public synchronized boolean isWithinTimeout() {
        long now = SystemClock.elapsedRealtime();
        boolean within = last >= 0 && now - last < timeout;
        last = now;
        return within;
    }
}
