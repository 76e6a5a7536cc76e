/*
 * Builds an HttpClient fluently. init creates the cache directory, so setCacheDir must come before
 * it; build only passes the factory on.
 */
package com.cyroza.engine.http;

import com.cyroza.engine.http.client.HttpClientFactory;

import java.io.File;

public final class HttpClientBuilder {
    private File cacheDir;
    private HttpClientFactory factory;

    public HttpClientBuilder setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
        return this;
    }

    public HttpClientBuilder setFactory(HttpClientFactory factory) {
        this.factory = factory;
        return this;
    }

    public HttpClientBuilder init() {
        // The result of mkdirs is ignored, so both an existing directory and one that cannot be
        // created let init continue.
        cacheDir.mkdirs();
        return this;
    }

    public HttpClient build() {
        return new HttpClient(factory);
    }
}
