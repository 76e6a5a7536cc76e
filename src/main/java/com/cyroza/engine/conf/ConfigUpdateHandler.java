/*
 * Passes configuration change notifications on to the reporter. When the listener fires, the
 * ValueSource captured at construction goes to applyConfig on the reporter's switch gate.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.core.UpdateListener;
import com.cyroza.engine.core.ValueSource;

/** 配置更新监听：收到更新时调用 reportConfig.applyConfig 应用新配置。 */
final class ConfigUpdateHandler implements UpdateListener {
    private final ValueSource config;
    final LogReporter reporter;

    ConfigUpdateHandler(LogReporter reporter, ValueSource config) {
        this.reporter = reporter;
        this.config = config;
    }

    @Override
    public final void onUpdated() {
        reporter.reportConfig.applyConfig(this.config);
    }
}
