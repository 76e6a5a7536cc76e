/*
 * Stores connection options in an untyped key/value bag. All typed setters box into one map, so a
 * later set of any type replaces the earlier value.
 */
package com.cyroza.engine.http.config;

import java.util.HashMap;
import java.util.Map;

// 连接选项: Connection 头, CONNECT_TIMEOUT, READ_TIMEOUT, CHUNKED_STREAMING_MODE, INSTANCE_FOLLOW_REDIRECTS, DNS_TIMEOUT
public final class HttpRequestConfig {
    private final Map<String, Object> values = new HashMap<>();

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public void setInt(String key, int value) {
        values.put(key, value);
    }

    public void setLong(String key, long value) {
        values.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    /**
     * Returns the boxed value as Object, or null when the key was never set; callers must cast to
     * the type that was stored.
     */
    public Object get(String key) {
        return values.get(key);
    }
}
