/*
 * Holds one base URL for the whole process in a single shared instance; the volatile field lets a
 * value set on one thread be seen by readers on other threads.
 */
package com.cyroza.engine.conf.net;

public final class UrlHolder {
    private static final UrlHolder INSTANCE = new UrlHolder();
    private volatile String baseUrl;

    public static UrlHolder getInstance() {
        return INSTANCE;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
