/*
 * Describes the runtime environment of one module: named paths and directories, context,
 * preferences, SDK info, config values, a base module and an integer level.
 */
package com.cyroza.engine.core;

// SDK 模块的运行环境: 目录、上下文、配置、授权级别
public interface EngineConfig {
    String getPath(String name);

    String getModuleName();

    String getRootDir();

    String getLibsDir();

    String getLogDir();

    String getTempDir();

    AvlContext getContext();

    SharedPrefs getPrefs();

    EngineConfig getBaseModule();

    SdkInfo getInfo();

    String getDisplayName();

    ValueSource getConfig();

    int getLevel();
}
