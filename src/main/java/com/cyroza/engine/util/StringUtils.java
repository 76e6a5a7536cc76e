/*
 * Null-safe string defaults, numeric version comparison, and extraction of the last path segment
 * of a URL.
 */
package com.cyroza.engine.util;

import java.util.Locale;

public final class StringUtils {

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static String toLowerCaseOrEmpty(String s) {
        // Locale.US keeps lowercasing stable under locales with special casing rules.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    // 版本比较: 按 '.' 分段逐段比较数字, 空版本最小
    public static int compareVersions(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b == null || b.isEmpty() ? 0 : -1;
        }
        if (b == null || b.isEmpty()) {
            return 1;
        }
        // Each segment keeps only its digits, and a missing or digit-free segment counts as 0. So
        // "1.2" equals "1.2.0", "1.10" is greater than "1.9", and "2.0-beta" equals "2.0".
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0;
            long q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parse(String s) {
        try {
            // A segment with no digits leaves an empty string, and a digit run too long for a long
            // also throws; both become 0.
            return Long.parseLong(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // url 的最后一段, 没有时用 defaultName
    public static String getLastSegment(String url, String defaultName) {
        // A trailing slash means there is no segment, so the default is returned. A string with no
        // slash comes back whole, and "a/b.apk" gives "b.apk".
        if (url == null || url.endsWith("/")) {
            return defaultName;
        }
        int index = url.lastIndexOf('/');
        return index < 0 ? url : url.substring(index + 1);
    }
}
