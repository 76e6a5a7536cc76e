/*
 * A template for one-time, process-wide SDK initialization. init serializes callers with a shared
 * lock and runs preInit, doInitSdk and doInitModule through abstract hooks. It records success in
 * static state and preferences. Each hook returns a boolean, and doInitSdk turns the first failing
 * step into an SdkInitException with its own code, which init logs and maps to -1.
 */
package com.cyroza.engine.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyroza.engine.core.AbstractSdkModule;
import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.SdkFlags;
import com.cyroza.engine.core.SdkState;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 初始化过程：
 * 1. 前置初始化：设置全局上下文并创建 SdkContext；如果保存的数据版本过旧或上次初始化未成功，
 *    就清除旧数据，然后把“AVLA_LAST_INIT_STATE”记为 false。
 * 2. doInitSdk：解压并加载 native 库，设置 SDK 路径，解压配置，校验 token。
 * 3. doInitModule：由子类完成模块初始化；成功后保存数据版本，并把“AVLA_LAST_INIT_STATE”记为 true。
 */
public abstract class SdkInitializerBase {
    /**
     * Set only after all three phases succeed; once true, later init calls return 0 immediately.
     */
    private static boolean initialized;  // SDK 全局 初始化状态
    private static WeakReference lockRef; // 弱引用锁的对象
    private static Lock sharedLock; // 共享锁


    // 获取共享锁 （尝试获取三次）
    private static synchronized Lock getInitLock() {
        // Returns the strongly held sharedLock once one exists. Otherwise the lock is held only
        // through lockRef, so it can be collected between creation and get(), hence up to three
        // attempts before falling back to a permanently held lock. Because the method is
        // synchronized and each caller keeps the returned lock in a local, concurrent callers
        // receive the same object.
        int count = 0;
        Lock lock;
        if (sharedLock != null) {
            lock = sharedLock;
        } else {
            lock = null;
            while (count < 3){
                if (lockRef == null || lockRef.get() == null) {
                    lockRef = new WeakReference<Lock>(new ReentrantLock());
                }
                lock = (Lock) lockRef.get();
                if (lock != null) break;
                count++;
            }

            // 如果都为空，创建一个强引用的锁
            if (lock == null) {
                lock = new ReentrantLock();
                sharedLock = lock;
            }
        }
        return lock;
    }

    /**
     * @return 返回初始化状态：
     * 0:表示初始化成功；
     * -1：表示初始化失败；
     */
    public final int init(Context context) {
        Lock lock = getInitLock();
        lock.lock();
        if (initialized) {
            // When already initialized, error code 1 is set, but the result is still 0, so callers
            // see success.
            SdkFlags.setErrorCode(1);
            lock.unlock();
            return 0;
        } else {
            String token = SdkState.getToken();

            if (!TextUtils.isEmpty(token)) {
                Logger.debug("AVLSDK-" + token);
            }
            Log.println(Log.DEBUG, "AVLSDK", String.format("sdk version:%s", token));

            // The finally below releases the lock on every return path, including the -1 failures.
            try {
                // 前置 SdkContext
                AbstractSdkModule sdkContext = null;

                try {
                    sdkContext = preInit(context);
                } catch (SdkInitException e) {
                    Logger.error(e.getMessage());
                }

                // A thrown SdkInitException and a null module both end here as -1.
                if (sdkContext == null) {
                    Logger.error("preInit failed!");
                    return -1;
                }

                boolean doInitSdk = false;
                try {
                    doInitSdk = doInitSdk(sdkContext);
                } catch (SdkInitException e) {
                    Logger.error(e.getMessage());
                    doInitSdk = false;
                }

                if (!doInitSdk) {
                    Logger.error("doInitSdk failed!");
                    return -1;
                }

                boolean doInitModule = doInitModule(sdkContext);
                if (!doInitModule) {
                    Logger.error("doInitModule failed!");
                    return -1;
                }

                initialized = true;

                // 保存数据版本和初始化状态
                SharedPrefs prefs = sdkContext.getPrefs();
                String value = sdkContext.getInfo().getVersion();

                // The key resolves to AVLA_DATA_VERSION, the same key needsInit reads, and the
                // stored value is the module's version.
                String s = "avlsdk";
                if (!s.equalsIgnoreCase("avlsdk")) {
                    s = "AVLA_DATA_VERSION" + s.substring(s.indexOf('_')).toUpperCase(Locale.getDefault());
                } else {
                    s = "AVLA_DATA_VERSION";
                }
                prefs.putString(s, value, true);
                // This is the only place true is written, so any attempt that fails leaves the
                // false value from preInit and triggers cleanup on the next run.
                prefs.putBoolean("AVLA_LAST_INIT_STATE", true, true);

                // Error code 0 is set only on full success; the failure returns above do not set
                // it.
                SdkFlags.setErrorCode(0);
                return 0;
            } finally {
                lock.unlock();
            }
        }
    }

    // 前置操作：设置全局上下文，创建 SdkContext，必要时清除旧数据
    private AbstractSdkModule preInit(Context context) throws SdkInitException {
        // The application context is used when available; otherwise the passed context is used.
        Context applicationContext = context.getApplicationContext();
        AvlContext.getInstance(applicationContext != null ? applicationContext : context);
        AbstractSdkModule sdkContext = createPreSdkContext(AvlContext.getInstance());
        if (needsInit(sdkContext)) {
            cleanupStaleData(sdkContext);
        }
        // Marked false before any library work, so an attempt that never reaches the final write
        // in init is treated as failed next time.
        sdkContext.getPrefs().putBoolean("AVLA_LAST_INIT_STATE", false, true);
        return sdkContext;
    }

    // 完成数据、库的准备工作，失败时抛出带错误码的异常
    private boolean doInitSdk(AbstractSdkModule sdkContext) throws SdkInitException {
        // Steps run in a fixed order and stop at the first failure. The codes do not follow that
        // order: a loadConfig failure is 1002 even though it runs fourth.
        if (!unzipLibs(sdkContext)) {
            throw new SdkInitException(1001);
        }
        if (!loadNativeLibs(sdkContext)) {
            throw new SdkInitException(1003);
        }
        if (!initNative(sdkContext)) {
            throw new SdkInitException(1004);
        }
        if (!loadConfig(sdkContext)) {
            throw new SdkInitException(1002);
        }
        if (!verifyToken(sdkContext)) {
            throw new SdkInitException(1005);
        }
        return true;
    }

    protected abstract AbstractSdkModule createPreSdkContext(AvlContext context);

    protected abstract boolean needsInit(AbstractSdkModule cntx);

    protected abstract void cleanupStaleData(AbstractSdkModule cntx);

    protected abstract boolean unzipLibs(AbstractSdkModule cntx);

    protected abstract boolean loadNativeLibs(AbstractSdkModule cntx);

    protected abstract boolean loadConfig(AbstractSdkModule cntx);

    protected abstract boolean initNative(AbstractSdkModule cntx);

    protected abstract boolean verifyToken(AbstractSdkModule cntx);

    protected abstract boolean doInitModule(AbstractSdkModule cntx);

}
