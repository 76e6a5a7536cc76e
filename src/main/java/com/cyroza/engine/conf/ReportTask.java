/*
 * Runs on the reporter's single thread. It converts the record to a log line and appends it
 * through LogStorage.writeLog, but only while the gate's flag 1 is enabled. A null record is
 * skipped.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.conf.record.BaseRecord;

/**
 * 上报任务：将传入的 BaseRecord 序列化为日志行后写入 LogStorage。
 * 未开启上报时不写入。
 */
final class ReportTask implements Runnable {
    final LogReporter reporter;
    private final BaseRecord report;

    public ReportTask(LogReporter reporter, BaseRecord report) {
        this.reporter = reporter;
        this.report = report;
    }

    @Override
    public final void run() {
        if (report != null) {
            String entry = report.toLogLine();
            if (!reporter.isEnabled()) return;

            reporter.storage.writeLog(entry);
        }
    }
}
