/*
 * Implements the native-engine steps of the initialization sequence for the two library modes
 * returned by SdkState.getMode(). Mode 1 extracts the avla asset into the module's libs directory
 * and loads libavla.so from there. Mode 2 loads the system library avlasys and locates avlm
 * through the app's class loader. needsInit and cleanupStaleData use the stored data version and
 * last-init flag to decide whether to wipe the root directory first. After the libraries load,
 * setupSdkPath passes the engine, library and log paths to AVLA, loadConfig unpacks version.conf
 * for the subclass to reload, and verifyToken checks the package token; each switch on the mode
 * returns false for any other value.
 */
package com.cyroza.engine.init;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.SdkState;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.data.AssetDataHelper;
import com.cyroza.engine.data.NativeLibrarySelector;
import com.cyroza.engine.data.PathBuilder;
import com.cyroza.engine.data.LocalResource;
import com.cyroza.engine.util.AssetReader;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.StringUtils;
import com.cyroza.engine.security.AVLA;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 默认的SDK初始化流程
public abstract class DefaultSdkInitializer extends SdkInitializerBase {

     // 设置AVLSDK的系统路径，返回初始化的状态码。
    private static int setupSdkPath(AbstractSdkModule module, boolean isSdkInit) {
        // Returns the AVLA status code, which initNative treats as failure only when negative.
        // With isSdkInit (mode 1) the library is libavlm.so in the module's libs directory.
        // Otherwise the library is looked up by name, and -1 is returned without calling AVLA when
        // the module has no context.
        int ret;
		String enginePath;
		String libPath = null;
		String logPath;
		String channel;
		
        if (isSdkInit) {
			enginePath = module.getPath("av");
			libPath = module.getLibsDir() + File.separator + "libavlm.so";
            logPath = module.getLogDir() + File.separator + "avlsdk";
            channel = module.getInfo().getChannel();
            ret = AVLA.getInstance().setAVLSdkPath(enginePath, libPath, logPath, channel, android.os.Build.VERSION.SDK_INT);
        } else {
            Context context = module.getContext();
            if (context == null) {
                Logger.error("get context failed");
                ret = -1;
            } else {
                if (context != null) {
                    if (!TextUtils.isEmpty("avlm")) {
                        ClassLoader classLoader = context.getClassLoader();
                        // The app's own loader is used when it is a PathClassLoader. Otherwise a
                        // PathClassLoader over the package code path and nativeLibraryDir is built
                        // only to resolve the file path of avlm.
                        if (classLoader instanceof PathClassLoader) {
                            PathClassLoader pathClassLoader = (PathClassLoader) classLoader;
							libPath = pathClassLoader.findLibrary("avlm");
                        } else {
                            PathClassLoader pathClassLoader = new PathClassLoader(context.getPackageCodePath(), context.getApplicationInfo().nativeLibraryDir, ClassLoader.getSystemClassLoader());
							libPath = pathClassLoader.findLibrary("avlm");
                        }
                    }
				}

                enginePath = module.getPath("av");
                logPath = module.getLogDir() + File.separator + "avlsdk";
                channel = module.getInfo().getChannel();
                AVLA avla = AVLA.getInstance();
                // findLibrary yields null when avlm is not packaged, so the engine is then
                // configured without any library path.
                if (TextUtils.isEmpty(libPath)) {
                    ret = avla.setAVLSdkPathWithoutLib(enginePath, logPath, channel, android.os.Build.VERSION.SDK_INT);
                } else {
                    ret = avla.setAVLSdkPath(enginePath, libPath, logPath, channel, android.os.Build.VERSION.SDK_INT);
                }
            }
        }
		return ret;
    }

     // 将旧版本的 app_avl、app_avl_url、app_avl_bank 目录中的数据迁移到新目录
    protected static void copyLegacyData(AbstractSdkModule module) {
        // Return values are ignored, so a missing legacy directory is simply skipped and each of
        // the three names is handled independently.
        migrateLegacyDir(module, "app_avl");

        migrateLegacyDir(module, "app_avl_url");

        migrateLegacyDir(module, "app_avl_bank");
    }

    // 指定旧目录类型，执行目录迁移。
    private static boolean migrateLegacyDir(AbstractSdkModule module, String oldDirName) {
        boolean ret = false;
        File filesDir = module.getContext().getFilesDir();

        // Legacy directories sit beside the files directory, under its parent, not inside it.
        File oldDir = new File(filesDir.getParent(), oldDirName);
        if (!oldDir.exists()) {
        } else {
            if ("app_avl".equals(oldDirName)) {
                File newSdkDir = new File(module.getPath("av"), "avl");
                FileUtils.copyDirectory(new File(oldDir.getAbsolutePath(), "avl"), newSdkDir);
            } else if ("app_avl_url".equals(oldDirName)) {
                FileUtils.copyDirectory(new File(oldDir.getAbsolutePath(), "url"), new File(module.getPath("url"), "url"));
            } else if ("app_avl_bank".equals(oldDirName)) {
                // The bank directory feeds two targets: its url data goes to the same place as
                // app_avl_url, and financialenv is copied to the financialenv path itself.
                FileUtils.copyDirectory(new File(oldDir.getAbsolutePath(), "url"), new File(module.getPath("url"), "url"));
                FileUtils.copyDirectory(new File(oldDir.getAbsolutePath(), "financialenv"), new File(module.getPath("financialenv")));
            } else {
                // Any other name returns false without copying or deleting anything.
                return ret;
            }

            // 迁移完成后在后台删除旧目录
            String path = oldDir.getAbsolutePath();
            // Deletion starts only after the copies return, and it runs on its own thread. So true
            // means the copy finished and removal has started, not that the old directory is gone.
            new Thread(new PathCleanupTask(path)).start();
            ret = true;
        }
		
		return ret;
    }

    // 根据系统指定 libName 装载native动态库。
    private static boolean loadLibrary(String libName) {
        boolean loaded = false;
        try {
            System.loadLibrary(libName);
            loaded = true;
        } catch (Exception e) {
            Logger.info("ADefaultSdkInitializer", "caught exception", e);
        } catch (UnsatisfiedLinkError e) {
            Logger.info("ADefaultSdkInitializer", "caught exception", e);
        }
        return loaded;
    }

    // 根据指定目录 libDir,libName 装载native动态库。
    private static boolean loadLibraryFromDir(String libDir, String libName) {
        boolean loaded = false;
        try {
            File libFile = new File(libDir, libName);
            // A missing file yields false without calling System.load.
            if (libFile.exists()) {
                System.load(libFile.getAbsolutePath());
                loaded = true;
            }
        } catch (Exception e) {
            Logger.info("ADefaultSdkInitializer", "caught exception", e);
        } catch (UnsatisfiedLinkError e) {
            Logger.info("ADefaultSdkInitializer", "caught exception", e);
        }
        return loaded;
    }

     // 子类提供当前的数据版本
    protected abstract String getDataVersion();


    // 保存的数据版本低于当前数据版本，或上次初始化未成功时，需要清除旧数据
    @Override
    protected final boolean needsInit(AbstractSdkModule module) {
        // A missing AVLA_LAST_INIT_STATE counts as a successful last run, so a fresh install is
        // decided by the version comparison alone. Because preInit writes false and init writes
        // true only after full success, any earlier attempt that failed forces a cleanup here.
        SharedPrefs conf = module.getPrefs();
        String dataVersion = conf.getString("AVLA_DATA_VERSION", "");
        Boolean lastInit = conf.getBoolean("AVLA_LAST_INIT_STATE", true);
		if (StringUtils.compareVersions(dataVersion, getDataVersion()) < 0 || !lastInit) {
            return true;
        }
        return false;
    }

    @Override
    protected final void cleanupStaleData(AbstractSdkModule module) {
		// Everything under the module's root directory is cleared before the remaining steps run.
		String rootDir = module.getRootDir();
        AssetDataHelper.clearDirectory(rootDir);
    }

    // 将 avla 数据解压到 libs 目录中，并选出可用的 native 库
    @Override
    protected final boolean unzipLibs(AbstractSdkModule module) {
        boolean unzipRet = false;
        switch (SdkState.getMode()) {
            // Mode 2 uses a system library, so there is nothing to extract.
            case 2:
                unzipRet = true;
                break;
            case 1:
                String libDir = module.getLibsDir();
                String zipName = "avla";

                SharedPrefs prefs = new SharedPrefs(module.getContext());
                String version = module.getInfo().getVersion();

                // 本地库已存在且解压时的版本一致，就直接返回。
                String cacheVer = prefs.getString("unzip_avla_version", "");
                PathBuilder svcLibPath = new PathBuilder(libDir).appendFile("libavla.so");
                // If either condition fails, for example a new module version while the old file
                // is still present, the code falls through to a fresh unzip.
                if (new File(svcLibPath.toString()).exists() && version.equals(cacheVer)) {
                    unzipRet = true;
                    break;
                }

                if (!AssetDataHelper.unzipAssets(module.getContext(), zipName, libDir)) {
                    Logger.warn("initLibs", "unzip sdk data {%s} failed!", zipName);
                } else {
                    String localDir = new PathBuilder(libDir).appendDir("libs").toString();
                    // selectStartLibrary receives the unpacked libDir/libs and libDir itself;
                    // loadNativeLibs later loads libavla.so from libDir.
                    if (NativeLibrarySelector.selectStartLibrary(localDir, libDir)) {
                        unzipRet = true;
                        // The version is recorded only after a successful selection, so a failed
                        // extraction is retried on the next init.
                        prefs.putString("unzip_avla_version", version);
                    } else {
                        Logger.warn("initLibs", "initLibs {%s} find native library failed!", zipName);
                    }
                }
                break;
            default:
                unzipRet = false;
                Logger.error("so mode not set!");
        }
        return unzipRet;
    }

     // 加载 native 库
    @Override
    protected final boolean loadNativeLibs(AbstractSdkModule module) {
        boolean ret;
        switch (SdkState.getMode()) {
            case 2:
                // Loaded by name from the system library path, unlike mode 1, which loads the file
                // prepared by unzipLibs.
                ret = loadLibrary("avlasys"); // 系统库
                break;
            case 1:
                ret = loadLibraryFromDir(module.getLibsDir(), "libavla.so");
                break;
            default:
                ret = false;
                Logger.error("so mode not set!");
        }
		return ret;
    }


    /**
     * 解压配置数据，已由各功能登记的公用文件（如 sdk_conf/sdk.conf、liscense.conf 等）会被排除，
     * 成功后由子类重新加载配置。
     */
    @Override
    protected boolean loadConfig(AbstractSdkModule module) {
        boolean ret = false;
        // Only sdk_conf/version.conf is included, and the rule is enabled only in mode 1. The
        // exclusion list depends on which feature bits were set before this call.
        List excludes = SdkFeatureSet.listRequiredFiles();
        AssetReader listener = new AssetReader();
        List includes = new ArrayList();
        includes.add("sdk_conf/version.conf");

        LocalResource filterRule = new LocalResource();
        filterRule.setName(module.getModuleName());
        filterRule.setOutputDir(module.getRootDir());
        filterRule.setIncludes(includes);
        filterRule.setExcludes(excludes);

        if (SdkState.getMode() == 1) {
            filterRule.setEnabled(true);
        } else {
            filterRule.setEnabled(false);
        }
        boolean isUnpack = AssetDataHelper.initAssetsData(module, listener, filterRule);
        // The result is true only when both unpacking and reloadConfig succeed. A failed unpack
        // gives false without reloading; a successful unpack with a failed reload gives false and
        // a debug log.
        if (isUnpack && !this.reloadConfig(module)) {
            ret = false;
            Logger.debug("%s: reload conf failed!", "ADefaultSdkInitializer");
        } else {
            ret = isUnpack;
        }
        return ret;
    }

    // 提供给子类重载的函数
    protected abstract boolean reloadConfig(AbstractSdkModule module);


    @Override
    protected final boolean initNative(AbstractSdkModule module) {
        int ret;
        // Mode 2 resolves the library through the class loader, while mode 1 uses the extracted
        // libavlm.so path.
        switch (SdkState.getMode()) {
            case 2:
                ret = setupSdkPath(module, false);
                break;
            case 1:
                ret = setupSdkPath(module, true);
                break;
            default:
                Logger.error("so mode not set!");
                return false;
        }

        // A zero or positive status from AVLA counts as success.
        return ret >= 0;
    }

    @Override
    protected final boolean verifyToken(AbstractSdkModule module) {
        final Context context = module.getContext();
        String pkgName = context.getPackageName();
        String channel = module.getInfo().getChannel();
        String pkgPath = context.getPackageCodePath();
        // Only a result of exactly 1 passes; 0, a negative or any other value makes doInitSdk fail
        // with code 1005.
        int ret = AVLA.getInstance().computeToken(pkgPath, pkgName, channel);

        return ret == 1;
    }

}
