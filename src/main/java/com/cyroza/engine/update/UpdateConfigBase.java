/*
 * Base for update configuration that builds the engine and signature-library .conf paths from
 * values held in the EngineConfig. It also reports whether updating is enabled and whether the
 * network is available, and it prepares the temporary update directory. Subclasses supply the
 * lookup keys for the data directories and product name, plus the platform path segment, through
 * the four abstract getters. releaseLock starts a ConfigUpdater for the same config.
 */
package com.cyroza.engine.update;

import android.text.TextUtils;

import com.cyroza.engine.conf.ConfigUpdater;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.util.NetworkUtils;

import java.io.File;

/**
 * 引擎更新配置基类。
 * <p>实现 {@link UpdateSource} 和 {@link UpdateListener}，
 * 提供引擎与特征库配置文件路径、更新目录以及功能/网络状态的查询。
 */
public abstract class UpdateConfigBase implements UpdateSource, UpdateListener {

    /** 静态标志，由 {@link #isUpdating()} 返回。 */
    private static boolean running;

    /** 引擎配置。 */
    private final EngineConfig config;

    public UpdateConfigBase(EngineConfig config) {
        this.config = config;
    }

    /**
     * 返回静态标志 running。
     */
    public static boolean isUpdating() {
        // The flag is static, so every subclass instance shares it.
        return running;
    }

    // ── 路径计算 ─────────────────────────────────────

    public String getEnginePath(String engineVersion) {
        ValueSource vs = config.getConfig();
        String dataDir = (String) vs.getValue(getDataDir());
        String channel = (String) vs.getValue(getProductName());
        String platformPath = getPlatformPath();
        String workingDir = null;

        // Null is returned unless the data directory value is non-empty, the platform path is not
        // "unknown", and both engineVersion and the channel value are non-empty. The check on the
        // "avl_jaldano" constant always passes.
        if (!TextUtils.isEmpty(dataDir)
                && !"unknown".equals(platformPath)) {
            if (!TextUtils.isEmpty("avl_jaldano")) {
                if (!TextUtils.isEmpty(engineVersion)
                        && !TextUtils.isEmpty(channel)) {
                    StringBuilder sb = new StringBuilder(dataDir);
                    if (!dataDir.endsWith(File.separator)) {
                        sb.append(File.separator);
                    }

                    // The finished path has the form
                    // dataDir/avl_jaldano/channel/engine/platformPath/name.conf.
                    sb.append("avl_jaldano")
                            .append(File.separator)
                            .append(channel)
                            .append(File.separator)
                            .append("engine")
                            .append(File.separator)
                            .append(platformPath);

                    // 文件名取自 "Build" 之后第 6 个字符起到第一个 ')' 之前的内容
                    String enginePathName = engineVersion.substring(
                            engineVersion.indexOf("Build") + 6,
                            engineVersion.indexOf(')'));
                    // The name runs from six characters after the start of "Build" up to the first
                    // ')'. For "v2 (Build 1234)" that is substring(10, 14), which gives "1234" and
                    // so "1234.conf". engineVersion must contain both markers in that order, or
                    // substring throws StringIndexOutOfBoundsException.
                    enginePathName = enginePathName + ".conf";

                    // 拼接路径: <dir>/<name>.conf
                    if (sb.toString().endsWith(File.separator)) {
                        sb.append(enginePathName);
                    } else {
                        sb.append(File.separator)
                                .append(enginePathName);
                    }
                    workingDir = sb.toString();
                }
            }
        }

        return workingDir;
    }

    public EngineConfig getConfig() {
        return config;
    }

    /**
     * 获取特征库配置文件的路径。
     *
     * @param sigModeFlag 特征库配置名称
     * @return 路径，或 null（如果缺少必要的值）
     */
    public String getSiglibPath(String sigModeFlag) {
        ValueSource vs = config.getConfig();
        // Here the root is read with the getSiglibName key, not getDataDir. Null is returned
        // unless that value, sigModeFlag and the channel are all non-empty.
        String dataDir = (String) vs.getValue(getSiglibName());
        String channel = (String) vs.getValue(getProductName());
        String enginePathName = null;

        if (!TextUtils.isEmpty(dataDir)) {
            if (!TextUtils.isEmpty("avl_jaldano")) {
                if (!TextUtils.isEmpty(sigModeFlag)
                        && !TextUtils.isEmpty(channel)) {
                    StringBuilder sb = new StringBuilder(dataDir);
                    if (!dataDir.endsWith(File.separator)) {
                        sb.append(File.separator);
                    }

                    sb.append("avl_jaldano")
                            .append(File.separator)
                            .append(channel)
                            .append(File.separator)
                            .append("siglib");

                    // 签名库文件名: <签名库标志>.conf
                    String siglibPathName;
                    if (TextUtils.isEmpty(sigModeFlag)) {
                        siglibPathName = "total.conf";
                    } else {
                        // For sigModeFlag "x" the result is
                        // root/avl_jaldano/channel/siglib/x.conf.
                        siglibPathName = new StringBuilder(sigModeFlag)
                                .append(".conf")
                                .toString();
                    }

                    // 拼接路径: <dir>/<name>.conf
                    if (sb.toString().endsWith(File.separator)) {
                        sb.append(siglibPathName);
                    } else {
                        sb.append(File.separator)
                                .append(siglibPathName);
                    }
                    enginePathName = sb.toString();
                }
            }
        }

        return enginePathName;
    }

    public boolean isFeatureEnabled() {
        // Updating counts as enabled only when the config level is exactly 1.
        return this.getConfig().getLevel() == 1;
    }

    public boolean isSupported() {
        return NetworkUtils.isNetworkAvailable(
                this.getConfig().getContext());
    }

    public int getNetworkGeneration() {
        return NetworkUtils.getNetworkGeneration(
                this.getConfig().getContext());
    }

    public String getUpdateDir() {
        EngineConfig cfg = this.getConfig();
        String baseDir = cfg.getTempDir();
        String dn = cfg.getModuleName();
        File dir = new File(baseDir, dn);
        // The tempDir/moduleName directory is created if missing, but the returned "update" path
        // inside it is not created here.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return (new File(dir, "update")).getAbsolutePath();
    }

    /**
     * Synchronized on this instance. With a null config, or when ConfigUpdater.create returns
     * null, nothing is started.
     */
    protected synchronized void releaseLock() {
        if (config != null) {
            ConfigUpdater updater = ConfigUpdater.create(config);
            if (updater != null) {
                updater.start();
            }
        }
    }

    // ── 抽象类 getter 用于产品特定配置 ──────────────────────

    protected abstract String getSiglibName();

    protected abstract String getDataDir();

    protected abstract String getProductName();

    protected abstract String getPlatformPath();

}
