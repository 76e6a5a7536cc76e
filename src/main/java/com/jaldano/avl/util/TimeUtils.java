/*
 * Formats the current moment in the device's default time zone.
 */
package com.jaldano.avl.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public final class TimeUtils {

    /**
     * @return 当前时间, 如 2018.01.31 12:00:00
     */
    public static String getCurrentTime() {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * @return 当天, 如 2018.01.31
     */
    public static String getDateString() {
        return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date());
    }

    public static String now() {
        return getCurrentTime();
    }
}
