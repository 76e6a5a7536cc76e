package com.cyroza.engine.util;

import android.util.Log;

// SDK 日志: 参数依次拼接, 第一个参数含 % 时按格式化输出; Throwable 打印堆栈
public final class Logger {
    private static final String TAG = "AVLSDK";

    private static String text(Object... args) {
        if (args.length > 1 && args[0] instanceof String && ((String) args[0]).contains("%")) {
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            try {
                return String.format((String) args[0], rest);
            } catch (RuntimeException ignored) {
                // 不是格式串, 按拼接输出
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (!(arg instanceof Throwable)) {
                sb.append(arg).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static Throwable findError(Object... args) {
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                return (Throwable) arg;
            }
        }
        return null;
    }

    private static void write(int level, Object... args) {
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
