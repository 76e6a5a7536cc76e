package com.jaldano.avl.util;

import java.text.DecimalFormat;

/**
 * Stopwatch按照字面意思就是秒表,计算时间消耗的小工具
 */

public class Stopwatch {
    private long startTime;
    private long endTime;

    /**
     * Starts the stop watch.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Stops the stop watch.
     */
    public void stop() {
        endTime = System.currentTimeMillis();
    }

    /**
     * Gets the elapsed time.
     *
     * @return The elapsed time
     */
    public long getElapsedMillis() {
        // This is only meaningful after both start and stop have been called. Otherwise it is
        // measured from 0.
        return endTime - startTime;
    }

    /**
     * Gets the elapsed time as time string.
     *
     * @return The time string
     */
    public String getElapsedString() {
        long elapsedTime = getElapsedMillis();
        StringBuilder builder = new StringBuilder();

        // Under one minute the time shows as seconds with one decimal, for example 12340 ms gives
        // 12.3s. From one minute on it shows whole minutes and seconds, for example 75300 ms gives
        // 1m15s.
        if (elapsedTime < 60000) {
            builder.append(new DecimalFormat("######0.0").format(
                    elapsedTime / 1000.0));
            builder.append("s");
        } else {
            int second = (int) ((elapsedTime % 60000) / 1000);
            builder.append(elapsedTime / 60000);
            builder.append("m");
            builder.append(second);
            builder.append("s");
        }

        return builder.toString();
    }
}
