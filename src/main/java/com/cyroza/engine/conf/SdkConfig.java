/*
 * Read-only view over an engine ValueSource that turns string entries into typed log settings.
 * Each getter reads one key, parses it, and keeps its default when the value is missing, empty or
 * not a number. LogSender builds a new instance on each send to read sdk.logUrl and the
 * per-request file limit. SendPolicy reads the periods, the strict flag and the quota once, at
 * construction.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.core.ValueSource;

/**
 * Sdk 配置值视图：封装日志上报相关参数（上报地址、周期、严格模式、配额等），
 * 从 ValueSource 中读取并做类型转换与默认值处理。
 */
public final class SdkConfig implements ValueSource {
    private final ValueSource delegate;

    SdkConfig(ValueSource delegate) {
        this.delegate = delegate;
    }

    /** 从 ValueSource 读取任意 key，未找到返回 null。 */
    @Override
    public final Object getValue(String key) {
        // Empty keys and a null delegate both yield null, so every getter falls back to its
        // default.
        if (!TextUtils.isEmpty(key) && delegate != null) {
            return delegate.getValue(key);
        }
        return null;
    }

    /** 获取日志上报 URL（来自 sdk.logUrl）。 */
    final String getLogUrl() {
        // Any non-String value is treated as absent.
        Object obj = getValue("sdk.logUrl");
        return obj instanceof String ? (String) obj : null;
    }

    /** 获取日志发送周期（毫秒），来自 sdk.logPeriod（小时），默认 23 小时。 */
    final Long getLogPeriodMillis() {
        long defaultLogPeriodMillis = 23 * 3600 * 1000L;
        // The cast throws ClassCastException for a non-String entry; only NumberFormatException is
        // caught. Example: "6" gives 6 * 3600 * 1000 = 21600000 ms.
        String value = (String) getValue("sdk.logPeriod");
        long logPeriodMillis = defaultLogPeriodMillis;
        if (!TextUtils.isEmpty(value)) {
            try{
                logPeriodMillis = Long.parseLong(value) * 3600 * 1000L;
            }catch(NumberFormatException e){
                //  Nothing to do.
            }
        }

        return logPeriodMillis;
    }

    /** 获取心跳上报周期（毫秒），来自 sdk.heartBeatPeriod（小时），默认 23 小时。 */
    final Long getHeartBeatPeriodMillis() {
        long defaultHeartBeatPeriodMillis = 23 * 3600 * 1000L;
        String value = (String) getValue("sdk.heartBeatPeriod");
        long heartBeatPeriodMillis = defaultHeartBeatPeriodMillis;
        if (!TextUtils.isEmpty(value)) {
            try{
                heartBeatPeriodMillis = Long.parseLong(value) * 3600 * 1000L;
            }catch(NumberFormatException e){
                //  Nothing to do.
            }
        }

        return heartBeatPeriodMillis;
    }

    /** 是否严格模式（sdk.logInStrictMode），默认严格。 */
    final boolean isStrictMode() {
        String value = (String) getValue("sdk.logInStrictMode");
        // Only the exact value 1 means strict. "0", "2" or any other number disables it, while an
        // unparsable value keeps the default.
        int defaultStrictMode = 1;
        int strict = defaultStrictMode;
        if (!TextUtils.isEmpty(value)) {
            try{
                strict = Integer.parseInt(value);
            }catch(NumberFormatException e){
                //  Nothing to do.
            }
        }

        return strict == 1;
    }

    /** 移动网络下每日发送配额（字节），来自 sdk.mobileRestrict（KB），默认 100KB。 */
    final Long getMobileQuotaBytes() {
        long defaultMobileQuotaKBBytes = 100;
        String value = (String)getValue("sdk.mobileRestrict");
        long mobileQuotaKBBytes = defaultMobileQuotaKBBytes;
        if (!TextUtils.isEmpty(value)) {
            try {
                mobileQuotaKBBytes = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Nothing to do.
            }
        }

        // Example: "50" gives 51200 bytes, and the default 100 gives 102400.
        long mobileQuotaBytes = mobileQuotaKBBytes * 1024L;
        return mobileQuotaBytes;
    }

    /** 单次发送请求中允许包含的日志文件数上限，来自 sdk.logLimPerReq，默认 30。 */
    final int getLogLimitPerRequest() {
        String value = (String) getValue("sdk.logLimPerReq");
        int defaultLimitationPerRequest = 30;
        int limitationPerRequest = defaultLimitationPerRequest;
        if (!TextUtils.isEmpty(value)) {
            try {
                limitationPerRequest = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Nothing to do.
            }
        }

        // Zero or negative values are returned unchanged, and LogSender then sends all filtered
        // files in one batch.
        return limitationPerRequest;
    }
}
