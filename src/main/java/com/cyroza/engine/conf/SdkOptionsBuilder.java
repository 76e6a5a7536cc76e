/*
 * Builds SdkOptions for one EngineConfig. create fills in defaults: profile and exception file
 * names, the package prefix, 100 as maxFileSize, a SendQuotaPolicy and a retry count of 3. The
 * constructor derives the log dir, the channel and the report URL. build copies everything into a
 * new SdkOptions, creates its LogSwitchController, registers the log dir with LogStorage and
 * applies the module config to the controller.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.logswitch.LogSwitchController;
import com.cyroza.engine.conf.recorder.DefaultLogRecorder;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;

import java.io.File;

public final class SdkOptionsBuilder {
    private final EngineConfig sdkModule;
    private int maxFileSize;
    private SendPolicy policy;
    /**
     * Never assigned in this class, so build passes 0 to LogSwitchController.
     */
    private int strategy;
    private LogRecorder logRecorder;
    private final String logDir;
    private String queryUrl;
    private final String channelId;
    private String exceptionFileName;
    private String profileFileName;
    private String packagePrefix;
    private Class uidProviderClass;
    private Class headerProviderClass;
    private int retryCount = 3;

    /**
     * The report URL is the configured log URL plus '?channel=<display name>&pkg=<package>', with
     * null parts written as empty strings. For example, base 'L', channel 'c1' and package 'com.a'
     * give 'L?channel=c1&pkg=com.a'. With no log URL, queryUrl stays null.
     */
    private SdkOptionsBuilder(EngineConfig module) {
        if (module == null) {
            throw new NullPointerException("sdkModule == null");
        }
        this.sdkModule = module;
        this.logDir = this.sdkModule.getLogDir();
        this.channelId = this.sdkModule.getDisplayName();

        EngineConfig config = this.sdkModule;
        String reportUrl = null;
        String logUrl = new SdkConfig(config.getConfig()).getLogUrl();
        if (!TextUtils.isEmpty(logUrl)) {
            String channelCode = config.getDisplayName();
            String pkg = config.getContext().getPackageName();
            StringBuffer url = new StringBuffer();
            url.append(logUrl).append("?channel=").append(channelCode != null ? channelCode : "").append("&").append("pkg=").append(pkg != null ? pkg : "");
            reportUrl = url.toString();
        }
        this.queryUrl = reportUrl;
    }

    /**
     * Returns null for a null module instead of throwing, as the constructor does.
     */
    public static SdkOptionsBuilder create(EngineConfig module) {
        if (module == null) {
            return null;
        }
        SdkOptionsBuilder builder = new SdkOptionsBuilder(module);
        builder.profileFileName = "PROFILE_AVL_LOG";
        builder.exceptionFileName = "EXCEPTION_AVL_LOG";
        builder.packagePrefix = "com.cyroza.engine";
        builder.maxFileSize = 100;
        builder.policy = new SendQuotaPolicy(module);
        builder.retryCount = 3;
        return builder;
    }

    public final SdkOptionsBuilder setUidProvider(Class clazz) {
        this.uidProviderClass = clazz;
        return this;
    }

    public final SdkOptionsBuilder setHeaderProvider(Class clazz) {
        this.headerProviderClass = clazz;
        return this;
    }

    public final SdkOptions build() {
        SdkOptions options = new SdkOptions();
        options.exceptionFileName = exceptionFileName;
        options.profileFileName = profileFileName;
        options.logDir = logDir;
        options.maxFileSize = maxFileSize;
        options.policy = policy;
        options.packagePrefix = packagePrefix;
        options.queryString = queryUrl;
        options.channelId = channelId;
        options.uidProviderClass = uidProviderClass;
        options.headerProviderClass = headerProviderClass;
        options.sdkModule = sdkModule;

        // The controller takes retryCount (3 by default) and strategy, and it is configured from
        // the module config only after the log dir has been registered.
        options.strategy = new LogSwitchController(retryCount, strategy);

        if (logRecorder == null) {
            options.logRecorder = new DefaultLogRecorder();
        } else {
            options.logRecorder = logRecorder;
        }
        // Each call to build registers the log dir again.
        LogStorage.registerLogDir(logDir);
        options.strategy.applyConfig(sdkModule.getConfig());
        return options;
    }
}
