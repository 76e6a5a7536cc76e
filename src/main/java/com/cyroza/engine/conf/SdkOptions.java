/*
 * Holds the log settings that SdkOptionsBuilder.build fills in and exposes them through LogConfig.
 * getDeviceId and getLogHeader create a new provider instance on every call from the configured
 * class, when that class is a UidProvider or LogHeaderProvider subtype. They fall back to the base
 * provider otherwise, or when instantiation fails with InstantiationException or
 * IllegalAccessException.
 */
package com.cyroza.engine.conf;

import android.content.Context;

import com.cyroza.engine.logswitch.LogSwitchController;
import com.cyroza.engine.conf.record.LogHeaderProvider;
import com.cyroza.engine.conf.record.UidProvider;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;

public final class SdkOptions implements LogConfig {
    com.cyroza.engine.core.EngineConfig sdkModule;
    /**
     * Returned by getMaxLogFiles; the builder's default is 100.
     */
    int maxFileSize;
    SendPolicy policy;
    String packagePrefix;
    Class uidProviderClass;
    Class headerProviderClass;
    String exceptionFileName;
    LogSwitchController strategy;
    String profileFileName;
    String logDir;
    /**
     * Returned by getReportUrl. It is the log URL with channel and pkg query parameters, or null
     * when no log URL is configured.
     */
    String queryString;
    String channelId;
    /**
     * Never null after build; it defaults to DefaultLogRecorder.
     */
    LogRecorder logRecorder;

    @Override
    public final String getProfileFileName() {
        return this.profileFileName;
    }

    @Override
    public final String getDeviceId(Context context) {
        // The class needs an accessible no-arg constructor; otherwise the default UidProvider is
        // used.
        if (this.uidProviderClass != null && UidProvider.class.isAssignableFrom(this.uidProviderClass)) {
            try {
                return ((UidProvider) this.uidProviderClass.newInstance()).getUid(context);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
        return new UidProvider().getUid(context);
    }

    @Override
    public final String getPackagePrefix() {
        return this.packagePrefix;
    }

    @Override
    public final String getReportUrl() {
        return this.queryString;
    }

    @Override
    public final String getLogHeader() {
        // The same fallback rule as getDeviceId applies here, and the header is built from the
        // module and channelId.
        if (this.headerProviderClass != null && LogHeaderProvider.class.isAssignableFrom(this.headerProviderClass)) {
            try {
                return ((LogHeaderProvider) this.headerProviderClass.newInstance()).getHeader(this.sdkModule, this.channelId);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
        return new LogHeaderProvider().getHeader(this.sdkModule, this.channelId);
    }

    @Override
    public final String getExceptionFileName() {
        return this.exceptionFileName;
    }

    @Override
    public final String getLogDir() {
        return this.logDir;
    }

    @Override
    public final EngineConfig getSdkContext() {
        return this.sdkModule;
    }

    @Override
    public final int getMaxLogFiles() {
        return this.maxFileSize;
    }

    @Override
    public final SendPolicy getSendPolicy() {
        return this.policy;
    }

    @Override
    public final LogSwitchController getReportConfig() {
        return this.strategy;
    }

    @Override
    public final LogRecorder getLogRecorder() {
        return this.logRecorder;
    }
}
