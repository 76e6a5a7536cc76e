/*
 * Collects settings for an AsyncCloudScanController by writing straight into one controller made
 * from the engine config. It hands that same instance out from build() only once its context and
 * cloud config are non-null.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.scan.core.extra.StringTransformer;
import com.cyroza.engine.core.EngineConfig;

/**
 * 扫描引擎构造工具
 */
public final class AsyncCloudScanBuilder {

    private final AsyncCloudScanController controller;

    public AsyncCloudScanBuilder(EngineConfig engineConfig) {
        this.controller = new AsyncCloudScanController(engineConfig);
    }

    /**
     * 创建AsyncCloudScanController实例
     *
     * @return AsyncCloudScanController
     */
    public final AsyncCloudScanController build() {

        if (controller.context == null) {
            throw new IllegalArgumentException("context is unset");
        }

        if (controller.cloudConfig == null) {
            throw new IllegalArgumentException("cloud config is unset");
        }
        // Every call returns the same controller. The md5 provider is not checked, even though
        // cloud input preparation calls it when an APK md5 is required and missing.
        return controller;
    }

    public final AsyncCloudScanBuilder setCloudConfig(ScanConfig config) {
        this.controller.cloudConfig = config;
        return this;
    }

    public final AsyncCloudScanBuilder setMd5Provider(StringTransformer provider) {
        this.controller.md5Provider = provider;
        return this;
    }
}
