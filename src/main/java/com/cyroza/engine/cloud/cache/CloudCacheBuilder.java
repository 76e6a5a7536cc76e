/*
 * Creates a CloudCache and lets callers set its row limit before build hands it out; build rejects
 * a missing provider client.
 */
package com.cyroza.engine.cloud.cache;

import android.content.Context;

public final class CloudCacheBuilder {
    private final CloudCache cache;

    public CloudCacheBuilder(Context context) {
        cache = new CloudCache(context);
    }

    public final CloudCache build() {
        if (cache.database == null) {
            throw new IllegalArgumentException("resolver is unset or null");
        }
        // Any limit under 100, including the unset zero, becomes 500.
        if (cache.maxSize < 100) {
            cache.maxSize = 500;
        }
        return cache;
    }

    public final CloudCacheBuilder maxSize(int maxSize) {
        cache.maxSize = maxSize;
        return this;
    }
}
