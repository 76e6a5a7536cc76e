/*
 * Lists the values a host supplies to build LogStorage, LogReporter and LogSender. These are file
 * names, the directory, the file cap, the report URL, header text, device id, send policy, switch
 * gate and engine config. Several getters have fallbacks when they return null or zero.
 */
package com.cyroza.engine.conf;

import android.content.Context;

import com.cyroza.engine.logswitch.LogSwitchController;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;

/**
 * 日志配置接口：由各业务侧实现，提供上报 URL、日志文件名、日志目录、包名前缀、设备 ID 提取、
 * 日志头、存储与策略等配置。供 LogManager 初始化时使用。
 */
public interface LogConfig {

    String getProfileFileName();

    String getDeviceId(Context application);

    String getExceptionFileName();

    String getLogDir();

    /** 最大日志文件数，单位为文件个数；为 0 时使用默认值。 */
    int getMaxLogFiles();

    SendPolicy getSendPolicy();

    String getPackagePrefix();

    String getReportUrl();

    /** 写入新日志文件开头的日志头内容。 */
    String getLogHeader();

    EngineConfig getSdkContext();

    LogSwitchController getReportConfig();

    /** 日志编码参数；null 时使用默认 DefaultLogRecorder。 */
    LogRecorder getLogRecorder();
}
