package com.jaldano.avl.util;

/**
 * 限制调用此类的执行频次
 */

public class RateLimiter {
    /**
     * Starts at 0, so the first call succeeds as long as the interval is shorter than the current
     * epoch time.
     */
    private long lastTime; // 上次返回true的时间戳
    private final long interval; // 返回true的间隔

    /**
     * Default to limit less than 2Hz
     * 默认500ms调用一次
     */
    public RateLimiter() {
        interval = 500;
    }

    /**
     * Limit less than 1000/interval Hz
     * 参数的频率调用
     *
     * @param interval time interval value(ms)
     */
    public RateLimiter(final long interval) {
        this.interval = interval;
    }

    /**
     * Checks whether it could be handled or not
     *
     * @return The check result
     */
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();

        // The absolute difference also lets a call through after the clock moves backwards by more
        // than the interval.
        if (Math.abs(now - lastTime) > interval) {
            lastTime = now;
            return true;
        }

        return false;
    }
}
