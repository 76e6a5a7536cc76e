/*
 * Builds one log line from a varargs list and writes it to Android's log under a fixed tag,
 * followed by the stack trace of the first Throwable argument. Every public method only picks a
 * priority (debug, verbose, info, warn or error) and hands the same arguments to write.
 */
package com.cyroza.engine.util;

import android.util.Log;

// SDK 日志: Throwable 参数打印堆栈
public final class Logger {
    private static final String TAG = "AVLSDK";

    // 参数依次拼接; 含 % 的字符串参数按格式串格式化其后的参数
    private static String text(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // A string with % only counts as a format when an argument follows it. When it
            // formats, it consumes every later argument and ends the message.
            if (arg instanceof String && ((String) arg).contains("%") && i + 1 < args.length) {
                Object[] rest = new Object[args.length - i - 1];
                System.arraycopy(args, i + 1, rest, 0, rest.length);
                // A single Object[] after the format is spread out as the format arguments rather
                // than formatted as one array.
                if (rest.length == 1 && rest[0] instanceof Object[]) {
                    rest = (Object[]) rest[0];
                }
                try {
                    // The formatted result returns untrimmed, so any separator space from earlier
                    // arguments stays before it.
                    return sb.append(String.format((String) arg, rest)).toString();
                } catch (RuntimeException ignored) {
                    // 不是格式串, 按拼接输出
                }
            }
            if (!(arg instanceof Throwable)) {
                sb.append(arg).append(' ');
            }
        }
        // trim drops the separator space left after the last appended argument.
        return sb.toString().trim();
    }

    /**
     * Only the first Throwable is reported; any later ones appear neither in the text nor in the
     * trace.
     */
    private static Throwable findError(Object... args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }

    private static void write(int level, Object... args) {
        // The trace, when present, goes into the same log entry after a newline.
        Log.println(level, TAG, text(args) + (findError(args) == null ? "" : "\n" + Log.getStackTraceString(findError(args))));
    }

    public static void d(Object... args) { write(Log.DEBUG, args); }
    public static void debug(Object... args) { write(Log.DEBUG, args); }
    public static void verbose(Object... args) { write(Log.VERBOSE, args); }
    public static void i(Object... args) { write(Log.INFO, args); }
    public static void info(Object... args) { write(Log.INFO, args); }
    public static void log(Object... args) { write(Log.INFO, args); }
    public static void logf(Object... args) { write(Log.INFO, args); }
    public static void logFormat(Object... args) { write(Log.INFO, args); }
    public static void w(Object... args) { write(Log.WARN, args); }
    public static void warn(Object... args) { write(Log.WARN, args); }
    public static void warnFormat(Object... args) { write(Log.WARN, args); }
    public static void error(Object... args) { write(Log.ERROR, args); }
    public static void errorWithTag(Object... args) { write(Log.ERROR, args); }
    public static void logException(Object... args) { write(Log.ERROR, args); }
    public static void logThrowable(Object... args) { write(Log.ERROR, args); }
}
