/*
 * Holds the settings shared by cloud requests. The fields are package-private and are written
 * directly by CloudRequestBuilder, and the getters only read them.
 */
package com.cyroza.engine.cloud.filter;

import com.cyroza.engine.scan.config.flags.CategoryMask;
import com.cyroza.engine.scan.config.flags.ColorMask;

public final class CloudRequest {
    boolean closeConnection;
    String secretKey;
    String apiVersion;
    String appId;
    String url;
    int timeout;
    ColorMask hashFilter;
    CategoryMask sendOptions;

    public final String getUrl() {
        return this.url;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getSecretKey() {
        return this.secretKey;
    }

    /**
     * Package-private, so code outside this package must get instances through the builder, which
     * checks url, app id, secret key and timeout.
     */
    CloudRequest() {
    }


    public final int getTimeout() {
        return this.timeout;
    }

    public final String getApiVersion() {
        return this.apiVersion;
    }

    public final boolean isCloseConnection() {
        return this.closeConnection;
    }

    public final ColorMask getHashFilter() {
        return this.hashFilter;
    }

    public final CategoryMask getSendOptions() {
        return this.sendOptions;
    }
}
