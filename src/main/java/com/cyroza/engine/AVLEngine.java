/*
 * Static entry point for the antivirus SDK: init resets the shared SDK state, stores the SDK
 * version as its token and runs Initializer, whose doInitModule builds the scan manager, registers
 * it under "av" and sets the static scanner. Every scan, update and version call goes through that
 * scanner. While it is still null, that is before an init has reached doInitModule, the int
 * methods return -5 and the others return null. Scan requests are wrapped in a package or
 * directory source plus a ScanListenerAdapter, and update requests in an UpdateCallbackHandler
 * holding one of the two callback kinds.
 */
package com.cyroza.engine;

import android.content.Context;

import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.api.KeyChecker;
import com.cyroza.engine.api.ProtectedScanEngine;
import com.cyroza.engine.api.ScanListenerAdapter;
import com.cyroza.engine.api.UpdateCallbackHandler;
import com.cyroza.engine.api.model.AppInfo;
import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.conf.SdkOptionsBuilder;
import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.core.SdkFlags;
import com.cyroza.engine.core.SdkState;
import com.cyroza.engine.init.DefaultSdkInitializer;
import com.cyroza.engine.init.SdkEnvironment;
import com.cyroza.engine.init.VirusScanner;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.config.DefaultScanConfig;
import com.cyroza.engine.scan.source.InstalledPackageSource;

import java.util.HashMap;
import java.util.List;

// SDK 对外接口
public final class AVLEngine {
    static final String SDK_VERSION = "2.0.0";
    /**
     * Set only by Initializer.doInitModule and never cleared; init does not reset it, so a scanner
     * from an earlier init stays in place.
     */
    private static VirusScanner scanner;

    // 病毒描述的语言, 由 VirusDescLoader 读取
    public static void setLanguage(Context context, String language) {
        // The context is not used; the language is only stored in SdkFlags.
        SdkFlags.setLanguage(language);
    }

    // 0 成功, -1 失败
    public static int init(Context context) {
        // Reset before the token is set, so state from an earlier init does not carry over into
        // this one.
        SdkState.reset();
        SdkState.setToken(SDK_VERSION);
        return new Initializer().init(context);
    }

    public static AVLAppInfo scan(Context context, String path) {
        // A null ScanResult from the scanner also gives null, so a caller cannot tell "not
        // initialised" from "no result".
        ScanResult result = scanner == null ? null : scanner.scanFile(path);
        return result == null ? null : new AppInfo(result);
    }

    // flag 非 0 时跳过系统应用
    public static int scanAll(Context context, AVLScanListener listener, int flag) {
        return scanner == null ? -5 : scanner.scanInstalled(new InstalledPackageSource(context, flag != 0),
                new ScanListenerAdapter(listener));
    }

    public static int scanDir(Context context, AVLScanListener listener, List<String> dirs) {
        // Directories reuse scanInstalled; only the source differs, a FileCollector over dirs
        // instead of the installed packages.
        return scanner == null ? -5 : scanner.scanInstalled(new FileCollector(dirs), new ScanListenerAdapter(listener));
    }

    public static int stopScan(Context context) {
        return scanner == null ? -5 : scanner.abortScan();
    }

    public static int checkUpdate(AVLUpdateCheckCallBack callback) {
        // The handler takes the update callback in its first slot and the check callback in its
        // second; the unused slot is null here and in update below.
        return scanner == null ? -5 : scanner.checkUpdate(new UpdateCallbackHandler(null, callback));
    }

    public static int update(AVLUpdateCallback callback) {
        return scanner == null ? -5 : scanner.update(new UpdateCallbackHandler(callback, null));
    }

    public static int stopUpdate() {
        return scanner == null ? -5 : scanner.stopUpdate();
    }

    public static String getEngineVersion() {
        return scanner == null ? null : scanner.getEngineVersion();
    }

    public static String getVirusDatabaseVersion() {
        return scanner == null ? null : scanner.getSigVersion();
    }

    // SDK 初始化: 数据版本即 SDK 版本, 模块为 "av"
    static final class Initializer extends DefaultSdkInitializer {

        @Override
        protected AbstractSdkModule createPreSdkContext(AvlContext context) {
            // The pre-SDK module is a KeyChecker built on the SDK context.
            return new KeyChecker(context);
        }

        @Override
        protected String getDataVersion() {
            return SDK_VERSION;
        }

        @Override
        protected boolean reloadConfig(AbstractSdkModule module) {
            // Assumes the module passed here is an SdkEnvironment; the cast fails for any other
            // module type.
            return ((SdkEnvironment) module).isReady();
        }

        @Override
        protected boolean doInitModule(AbstractSdkModule module) {
            // Order matters: the manager is registered in ModuleRegistry before the static scanner
            // is published, and logging is set up last. The method returns true in every case.
            ScanControlManager manager = new ScanControlManager(module, new DefaultScanConfig());
            HashMap<String, Object> modules = new HashMap<>();
            modules.put("av", manager);
            ModuleRegistry.setModules(modules);
            VirusScanner virusScanner = new VirusScanner();
            virusScanner.setUpdateConfig(new ProtectedScanEngine(manager));
            scanner = virusScanner;
            LogManager.init(SdkOptionsBuilder.create(module).build());
            return true;
        }
    }
}
