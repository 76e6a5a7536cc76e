/*
 * Static entry point that creates one LogStorage and LogReporter from the first LogConfig passed
 * to init and routes records to it. Calls to report or flushPending before init are dropped, and
 * later init calls are ignored. If the switch gate exists and is disabled at init, a
 * DefaultReportRecord is submitted. Whether it is written then depends on ReportTask's own
 * isEnabled check.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.logswitch.LogSwitchGate;
import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.conf.record.DefaultReportRecord;

/**
 * 日志上报管理器：单例式初始化 LogReporter，对外提供 report 入口；
 * 开关关闭时会提交一条默认记录。
 */
public final class LogManager {
    private static LogReporter reporter;

    public static void report(BaseRecord record) {
        if (reporter != null) {
            reporter.submit(record);
        }
    }

    public static synchronized void init(LogConfig config) {
        if (reporter == null) {
            LogStorage logStorage = new LogStorage(config);
            reporter = new LogReporter(logStorage, config);
            LogSwitchGate reportConfig = config.getReportConfig();
            if (reportConfig != null && !reportConfig.isEnabled()) {
                BaseRecord report = new DefaultReportRecord();
                report(report);
            }
        }
    }

    /**
     * 日志上报模块是否已初始化并可用
     */
    public static boolean isInitialized() {
        return reporter != null && reporter.isEnabled();
    }

    /**
     * 已初始化时触发日志发送任务。
     */
    public static void flushPending() {
        if (reporter != null) {
            // The reporter is passed as its own ResultListener, so the SendRecord produced by the
            // send run is queued back through submit.
            reporter.sendLogs(reporter);
        }
    }
}
