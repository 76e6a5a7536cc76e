/*
 * A public facade over the ScanEngine registered as "av" in ModuleRegistry. Update checks,
 * updates, cancellation and version queries each fetch that engine and return a fallback value or
 * code when it is missing or not ready. The constructor validates the library mode from SdkState
 * and sets feature bits 2 (mode 1 only) and 4. These add library and license paths to the
 * exclusion list used by loadConfig.
 */
package com.cyroza.engine.init;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.core.SdkState;
import com.cyroza.engine.scanner.ScanEngine;
import com.cyroza.engine.security.AVLA;
import com.cyroza.engine.update.UpdateConfigBase;
import com.cyroza.engine.update.UpdateManager;
import com.cyroza.engine.update.UpdateMessageHandler;
import com.cyroza.engine.util.Logger;

 // 外部访问该SDK的接口方法对此封装
public class SdkModule {

    /**
     * Passed to getUpdateManager on each call; it stays null until setUpdateConfig is called.
     */
    private UpdateConfigBase updateConfig;
    private final Object lock = new Object();

    public SdkModule() {
        switch (SdkState.getMode()) {
            case 1:
                SdkFeatureSet.enableFeature(2);
                break;
            case 2:
                break;
            default:
                Logger.error("so mode not set!");
                // Any mode other than 1 or 2 fails construction with an exception, before bit 4 is
                // set.
                throw new IllegalArgumentException("so mode not set!");
        }
        SdkFeatureSet.enableFeature(4);
    }


    protected static boolean isSdkReady(EngineConfig config) {
        boolean isSdkReady = false;
        // Null means no module is registered, and a negative status code means init has not
        // succeeded; anything zero or above counts as ready.
        if (config == null) {
            Logger.info("SdkModule", "sdk may not init or init failed.");
        } else if (config.getInfo().getStatus().getCode() < 0) {
            Logger.warn("SdkModule", "sdk not init or init failed (%s)", config.getModuleName());
        } else {
            isSdkReady = true;
        }
        return isSdkReady;
    }

    protected static boolean isKeyValid(EngineConfig config) {
        boolean keyValid = false;
        // The key level must be positive; zero or below logs the package and app key and fails.
        // config must be non-null, so callers check isSdkReady first.
        int keyRet = config.getLevel();
        if (keyRet <= 0) {
            String packageName = config.getContext().getPackageName();
            String appKey = config.getInfo().getChannel();
            Logger.warn("SdkModule", " %s checkSdkKey fail, ret=%d, pkg=%s, key=%s", config.getModuleName(), keyRet, packageName, appKey);
        } else {
            keyValid = true;
        }
        return keyValid;
    }

    // 创建并获取更新管理者
    private UpdateManager getUpdateManager() {
        UpdateManager ret = null;
        ScanEngine virusDetector = getVirusDetector();
        if (!isSdkReady(virusDetector)) {
            Logger.debug("AvAdapter", "virusDetector == null");
        } else {
            // The manager is requested on each call with the current updateConfig, and a null from
            // the engine is returned as null.
            UpdateManager updateManager = virusDetector.getUpdateManager(this.updateConfig);

            if (updateManager == null) {
                Logger.debug("AvAdapter", "updateManager == null");
            } else {
                ret = updateManager;
            }
        }

        return ret;
    }

     // 检查更新; 返回 0 表示成功，-2、-3 表示失败，-5 表示无法获取更新管理者
    public final int checkUpdate(UpdateMessageHandler handler) {
        // -1 remains the result for any manager code not listed below. Otherwise 0 stays 0, -1
        // becomes -3 and -2 stays -2.
        int res = -1;
        UpdateManager avUpdateManager = getUpdateManager();
        if (avUpdateManager == null) {
            res = -5;
        } else {
            switch (avUpdateManager.startCheck(handler)) {
                case 0:
                    res = 0;
                    break;
                case -1:
                    res = -3;
                    break;
                case -2:
                    res = -2;
                    break;
                default:
                    break;
            }
        }
        return res;
    }


    protected ScanEngine getVirusDetector() {
        ScanEngine virusDetector = (ScanEngine) ModuleRegistry.getModule("av");
        if (virusDetector == null) {
            Logger.error("VirusDetector is null");
        }
        return virusDetector;
    }

    // 设置更新配置
    public final void setUpdateConfig(UpdateConfigBase updateConfig) {
        this.updateConfig = updateConfig;
    }

     // 执行更新; 大于0时直接返回更新结果，0 表示成功，-2、-3 表示失败，-5 表示无法获取更新管理者
    public final int update(UpdateMessageHandler handler) {
        int res = -1;
        UpdateManager avUpdateManager = getUpdateManager();
        if (avUpdateManager == null) {
            res = -5;
        } else {
            int code = avUpdateManager.startUpdate(handler);
            // Positive results pass through unchanged, for example 3 returns 3; zero and negatives
            // use the same mapping as checkUpdate.
            if (code > 0) {
                res = code;
            } else {
                switch (code) {
                    case 0:
                        res = 0;
                        break;
                    case -1:
                        res = -3;
                        break;
                    case -2:
                        res = -2;
                        break;
                    default:
                        break;
                }
            }
        }
        return res;
    }

     // 获取SDK引擎的版本
    public final String getEngineVersion() {
        String version = null;
        ScanEngine virusDetector = getVirusDetector();
        if (isSdkReady(virusDetector)) {
            // The version is read from AVLA only after the registered module reports ready;
            // otherwise the result is null.
            version = AVLA.getInstance().getEngineVersion();
        }
        return version;
    }

    // 获取规则库的版本
    public final String getSigVersion() {
        String version = null;
        ScanEngine virusDetector = getVirusDetector();
        if (isSdkReady(virusDetector)) {
            version = AVLA.getInstance().getSigLibVersion();
        }
        return version;
    }

     // 停止更新，-5 表示无法获取更新管理者
    public final int stopUpdate() {
        int res;
        UpdateManager avUpdateManager = getUpdateManager();
        if (avUpdateManager == null) {
            res = -5;
        } else {
            // The manager's cancel result is returned without remapping.
            res = avUpdateManager.cancel();
        }
        return res;
    }
}
