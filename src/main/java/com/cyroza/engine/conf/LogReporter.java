/*
 * Connects record submission to storage and sending. submit queues a ReportTask on a single-thread
 * pool, and that task writes the record's log line through LogStorage. sendLogs asks LogSender to
 * schedule an upload. As a ResultListener, the reporter feeds each send result back through
 * submit, so send outcomes are written into the log files too. The constructor also sets the
 * UrlHolder base URL from the package prefix and registers a ConfigUpdateHandler on the engine
 * module, so config changes reach reportConfig.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.logswitch.LogSwitchGate;
import com.cyroza.engine.conf.net.UrlHolder;
import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.pool.ThreadPool;

import java.util.concurrent.Executor;

/**
 * 日志上报器：接收上报任务（写入存储）、触发发送；监听配置更新并应用到 reportConfig；
 * 实现 ResultListener 将发送结果记录重新入队。
 */
public final class LogReporter implements ResultListener {
    final LogStorage storage;
    final LogSwitchGate reportConfig;
    private final LogSender sender;
    private final Executor executor;

    public LogReporter(LogStorage logStorage, LogConfig config) {
        this.sender = new LogSender(logStorage, config);
        this.storage = logStorage;
        this.executor = new ThreadPool(1, "logReporterThread-1");
        String packagePrefix = config.getPackagePrefix();
        if (packagePrefix != null) {
            UrlHolder.getInstance().setBaseUrl(packagePrefix);
        }
        this.reportConfig = config.getReportConfig();
        EngineConfig sdkConfig = config.getSdkContext();
        if (sdkConfig != null) {
            // The cast requires the base module to be an AbstractSdkModule. Its config object is
            // captured once and handed to every later update callback.
            AbstractSdkModule providerImpl = (AbstractSdkModule)sdkConfig.getBaseModule();
            providerImpl.addListener(new ConfigUpdateHandler(this, providerImpl.getConfig()));
        }
    }

    public final void submit(BaseRecord report) {
        executor.execute(new ReportTask(this, report));
    }

    /** 若发送开关允许，则调度发送任务。 */
    public final void sendLogs(ResultListener sender) {
        // Flag 2 of the gate controls sending, while isEnabled checks flag 1, which ReportTask
        // uses to decide whether records are written.
        if (!reportConfig.isEnabledFor(2)) {
            return;
        }

        this.sender.scheduleSend(sender);
    }

    public final boolean isEnabled() {
        return reportConfig.isEnabledFor(1);
    }

    /** 将发送结果记录再入队（实现 ResultListener）。 */
    @Override
    public final void onResult(BaseRecord result) {
        submit(result);
    }
}
