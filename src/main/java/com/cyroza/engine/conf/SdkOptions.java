package com.cyroza.engine.conf;

import android.content.Context;

import com.cyroza.engine.logswitch.LogSwitchController;
import com.cyroza.engine.conf.record.LogHeaderProvider;
import com.cyroza.engine.conf.record.UidProvider;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;

public final class SdkOptions implements LogConfig {
    com.cyroza.engine.core.EngineConfig sdkModule;
    int maxFileSize;
    SendPolicy policy;
    String packagePrefix;
    Class uidProviderClass;
    Class urlProviderClass;
    String exceptionFileName;
    LogSwitchController strategy;
    String profileFileName;
    String logDir;
    String queryString;
    String channelId;
    LogRecorder uploadExecutorProvider;

    @Override
    public final String getAppId() {
        return this.profileFileName;
    }

    @Override
    public final String getDeviceId(Context context) {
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
    public final String getBaseUrl() {
        return this.packagePrefix;
    }

    @Override
    public final String getReportUrl() {
        return this.queryString;
    }

    @Override
    public final String getLogHeader() {
        if (this.urlProviderClass != null && LogHeaderProvider.class.isAssignableFrom(this.urlProviderClass)) {
            try {
                return ((LogHeaderProvider) this.urlProviderClass.newInstance()).getHeader(this.sdkModule, this.channelId);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
        }
        return new LogHeaderProvider().getHeader(this.sdkModule, this.channelId);
    }

    @Override
    public final String getSdkName() {
        return this.exceptionFileName;
    }

    @Override
    public final String getSdkVersion() {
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
        return this.uploadExecutorProvider;
    }
}
