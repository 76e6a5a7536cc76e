/*
 * Builds a log file header line "#H;package;channel;version" from the config; the config, its
 * context and its info must all be non-null.
 */
package com.cyroza.engine.conf.record;

import com.cyroza.engine.core.EngineConfig;

public class LogHeaderProvider {

    // 日志文件头: 包名;渠道;SDK 版本
    public String getHeader(EngineConfig config, String channel) {
        return "#H;" + config.getContext().getPackageName() + ';' + channel + ';' + config.getInfo().getVersion();
    }
}
