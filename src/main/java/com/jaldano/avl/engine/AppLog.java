/*
 * Routes log calls to android.util.Log. The public helpers fix a level (debug, info or error) and
 * default the type to 1, and write then picks the tag for the type and the Log method for the
 * level. Type 1 tags lines "[AVL]" and type 2 tags them "[SCAN]". Each call returns the value Log
 * returned, or 0 when nothing was written.
 */
package com.jaldano.avl.engine;

import android.util.Log;
import android.util.SparseArray;

public final class AppLog {
    /**
     * Keyed by the type argument; a type with no entry gets a null tag from get.
     */
    private static final SparseArray<String> levelTags;

    static {
        levelTags = new SparseArray<>();
        levelTags.put(1, "[AVL]");
        levelTags.put(2, "[SCAN]");
    }

    /**
     * Returns the byte count Log reports, or 0 when isLoggable declines or the level has no case
     * here, such as Log.ASSERT.
     */
    private static int write(int level, int type, String text, Throwable err) {
        int ret = 0;
        if (isLoggable(level, type)) {
            String tag = levelTags.get(type);
            switch (level) {
                case Log.VERBOSE:
                    if (err == null) {
                        ret = Log.v(tag, text);
                    } else {
                        ret = Log.v(tag, text, err);
                    }
                    break;
                case Log.DEBUG:
                    if (err == null) {
                        ret = Log.d(tag, text);
                    } else {
                        ret = Log.d(tag, text, err);
                    }
                    break;
                case Log.INFO:
                    if (err == null) {
                        ret = Log.i(tag, text);
                    } else {
                        ret = Log.i(tag, text, err);
                    }
                    break;
                case Log.WARN:
                    if (err == null) {
                        ret = Log.w(tag, text);
                    } else {
                        ret = Log.w(tag, text, err);
                    }
                    break;
                case Log.ERROR:
                    if (err == null) {
                        ret = Log.e(tag, text);
                    } else {
                        ret = Log.e(tag, text, err);
                    }
                    break;
            }
        }
        return ret;
    }

    private static boolean isLoggable(int level, int type) {

        return false;
    }

    public static int debug(int type, String text) {
        return debug(type, text, null);
    }

    public static int debug(int type, String text, Throwable err) {
        return write(Log.DEBUG, type, text, err);
    }

    /**
     * Shorthand for debug with type 1, so the line carries the "[AVL]" tag.
     */
    public static int log(String text) {
        return debug(1, text);
    }

    public static int log(String text, Throwable err) {
        return debug(1, text, err);
    }

    public static int info(int type, String text) {
        return info(type, text, null);
    }

    public static int info(int type, String text, Throwable err) {
        return write(Log.INFO, type, text, err);
    }

    public static int info(String text) {
        return info(1, text);
    }

    /**
     * Logs at error level under type 1; a null err selects the two-argument Log.e.
     */
    public static int error(String text, Throwable err) {
        return error(1, text, err);
    }

    public static int error(int type, String text, Throwable err) {
        return write(Log.ERROR, type, text, err);
    }
}
