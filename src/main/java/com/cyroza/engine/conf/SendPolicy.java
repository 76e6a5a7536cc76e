/*
 * Base for upload policies. The constructor reads the log and heartbeat periods, strict mode and
 * the mobile quota once from SdkConfig. shouldSend and updateLastSendTime gate uploads by
 * timestamps kept in the engine's SharedPrefs. Subclasses decide file validity, which files fit
 * into one send, and how successful uploads are counted. In strict mode, logs and the heartbeat
 * share one timestamp and period; otherwise heart_beat.log uses its own.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 发送策略抽象：判断文件是否可发送、选择待发送文件集合、发送回调记录。
 */
public abstract class SendPolicy {
    private final EngineConfig sdkContext;
    private final long mobileQuotaBytes;
    private final boolean strictMode;
    private final long logPeriodMillis;
    private final long heartBeatPeriodMillis;

    public SendPolicy(EngineConfig sdk) {
        this.sdkContext = sdk;
        SdkConfig sdkConfig = new SdkConfig(sdk.getConfig());
        logPeriodMillis = sdkConfig.getLogPeriodMillis();
        heartBeatPeriodMillis = sdkConfig.getHeartBeatPeriodMillis();
        strictMode = sdkConfig.isStrictMode();
        mobileQuotaBytes = sdkConfig.getMobileQuotaBytes();
    }

    public final EngineConfig getSdkContext() {
        return sdkContext;
    }

    public abstract boolean isValidLogFile(File logFile);

    /** 从候选文件中选出本次应发送的子集。 */
    public abstract List selectFilesToSend(List allFiles);

    /** 单文件上传成功回调（用于累计配额等）。 */
    public abstract void onFileSent(File sentFile);

    /** 批量文件上传成功回调。 */
    public abstract void onFilesSent(List sentFiles);

    /** 是否到达该文件的发送周期；非严格模式下心跳可有不同周期。 */
    final boolean shouldSend(File file) {
        boolean isValidFile = isValidLogFile(file);
        if (!isValidFile) return false;
        String key = "log_last_send_time";
        long logPeriod = logPeriodMillis;

        // When it is not strict mode and file is heart_beat.log, use the heart beat send time and period to check.
        if (!strictMode && "heart_beat.log".equals(file.getName())) {
            key = "hb_last_send_time";
            logPeriod = heartBeatPeriodMillis;
        }

        Date now = new Date();
        long nowTime = now.getTime();
        SharedPrefs sharedPrefs = getSdkContext().getPrefs();
        long lastSendTime = sharedPrefs.getLong(key, 0);

        // A stored time of 0 means never sent, so the file passes. Example: with a 23 h period and
        // the last send 10 h ago, 10 h < 23 h gives false; after 23 h or more it gives true.
        return !(lastSendTime != 0 && nowTime - lastSendTime < logPeriod);
    }

    /** 更新上次发送时间（区分日志与心跳）。 */
    final void updateLastSendTime(boolean heartBeat) {
        // Matches the key choice in shouldSend: only a heartbeat send outside strict mode writes
        // hb_last_send_time.
        String key = strictMode || !heartBeat
                ? "log_last_send_time" : "hb_last_send_time";
        Date now = new Date();
        long nowTime = now.getTime();
        SharedPrefs sharedPrefs = getSdkContext().getPrefs();
        sharedPrefs.putLong(key, nowTime);
    }

    public final long getMobileQuotaBytes() {
        return mobileQuotaBytes;
    }
}
