/*
 * Fills a single CloudRequest through chained setters and validates it in build. build returns
 * that same instance rather than a copy, so setters called after build still change the returned
 * request, and a second build returns the same object.
 */
package com.cyroza.engine.cloud.filter;

import android.text.TextUtils;

import com.cyroza.engine.scan.config.flags.CategoryMask;
import com.cyroza.engine.scan.config.flags.ColorMask;

public final class CloudRequestBuilder {
    private final CloudRequest request;

    public CloudRequestBuilder() {
        this.request = new CloudRequest();
    }

    /**
     * Throws IllegalArgumentException for an empty url, app id or secret key. The api version,
     * hash filter and send options are not checked.
     */
    public final CloudRequest build() {
        if (TextUtils.isEmpty(request.url)) {
            throw new IllegalArgumentException("request url is null or unset!");
        }

        if (TextUtils.isEmpty(request.appId)) {
            throw new IllegalArgumentException("app id is null or unset!");
        }

        if (TextUtils.isEmpty(request.secretKey)) {
            throw new IllegalArgumentException("secret key is null or unset!");
        }

        // A timeout of 0, the unset default, becomes 5000 ms. Any other value below 50, negatives
        // included, is rejected, so 49 fails and 50 passes.
        if (request.timeout == 0) {
            request.timeout = 5000;
        }

        if (request.timeout < 50) {
            throw new IllegalArgumentException("connect timeout is negative or too small!");
        }

        return request;
    }

    public final CloudRequestBuilder setUrl(String url) {
        request.url = url;
        return this;
    }

    public final CloudRequestBuilder setAppId(String appId) {
        request.appId = appId;
        return this;
    }

    public final CloudRequestBuilder setSecretKey(String secretKey) {
        request.secretKey = secretKey;
        return this;
    }

    public final CloudRequestBuilder setTimeout(int timeout) {
        request.timeout = timeout;
        return this;
    }

    public final CloudRequestBuilder setApiVersion(String apiVersion) {
        request.apiVersion = apiVersion;
        return this;
    }

    public final CloudRequestBuilder setCloseConnection(boolean closeConnection) {
        request.closeConnection = closeConnection;
        return this;
    }

    public final CloudRequestBuilder setHashFilter(ColorMask hashFilter) {
        request.hashFilter = hashFilter;
        return this;
    }

    public final CloudRequestBuilder setSendOptions(CategoryMask sendOptions) {
        request.sendOptions = sendOptions;
        return this;
    }
}
