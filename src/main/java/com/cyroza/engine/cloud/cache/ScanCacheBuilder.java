/*
 * Creates a ScanCache and collects its engine and signature-library versions. build hands the
 * cache out only after checking that both versions are non-empty and that a provider client
 * exists. The versions matter because ScanCache.trim binds them as query arguments.
 */
package com.cyroza.engine.cloud.cache;

import android.content.Context;
import android.text.TextUtils;

public final class ScanCacheBuilder {
    private final ScanCache cache;

    public ScanCacheBuilder(Context context) {
        cache = new ScanCache(context);
    }

    public final ScanCache build() {
        if (cache.database == null) {
            throw new IllegalArgumentException("resolver is unset or null");
        }
        if (TextUtils.isEmpty(cache.engineVer)) {
            throw new IllegalArgumentException("engineVer is unset or null");
        }
        if (TextUtils.isEmpty(cache.siglibVer)) {
            throw new IllegalArgumentException("siglibVer is unset or null");
        }
        return cache;
    }

    public final ScanCacheBuilder setEngineVer(String engineVer) {
        cache.engineVer = engineVer;
        return this;
    }

    public final ScanCacheBuilder setSiglibVer(String siglibVer) {
        cache.siglibVer = siglibVer;
        return this;
    }
}
