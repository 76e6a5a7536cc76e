/*
 * Runs cloud scans on two single-thread pools. startAsyncScan queues a ScanTask on the primary
 * pool, which waits for requests fed through addPendingRequest and notifyDataReady;
 * startFinderScan queues one on the secondary pool, which lists an ApkSource. Those tasks call the
 * static helpers here to check the network, the switch flags and the daily data limit, and to fill
 * each input's hash fields. They look results up in a cache with per-verdict lifetimes and stop
 * once stopScan raises the shared stopped flag.
 */
package com.cyroza.engine.cloud.scan;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.cloud.cache.CloudCacheBuilder;
import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.scan.config.flags.CategoryMask;
import com.cyroza.engine.scan.config.flags.ScanFlags;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.scan.core.extra.StringTransformer;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.NamedThreadFactory;
import com.cyroza.engine.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 异步云查杀控制器
 */
public final class AsyncCloudScanController extends BaseScanComponent {

    /**
     * Field initialisers run after the super constructor, so getConfig() is already set here;
     * AsyncCloudScanBuilder.build() rejects a null context.
     */
    final Context context = getConfig().getContext();

    private final Map resultMap = Collections.synchronizedMap(new HashMap<String, Object>());

    ScanConfig cloudConfig;

    /**
     * Lifetimes in milliseconds: index 0 is for most verdicts, 1 for WHITE, and 2 for GRAY and
     * KNF. The array stays null unless initCache finds a positive one.
     */
    private long[] cacheTtls;
    StringTransformer md5Provider;
    /**
     * Today's total of consumed amounts, reloaded from and saved to shared prefs.
     */
    long totalDataConsumed;

    /**
     * Starts true, so requests and wake-ups are dropped until startAsyncScan clears it.
     */
    final AtomicBoolean stopped = new AtomicBoolean(true);

    ScanResultListener resultListener;
    // 执行主要任务的线程池 cherry
    private ThreadPoolExecutor primaryExecutor;
    private final Object executorLock = new Object();

    // 执行辅助任务的线程池 banana
    ThreadPoolExecutor secondaryExecutor;
    final Object secondaryLock = new Object();

    /**
     * The primary ScanTask waits on dataLock until this turns true; notifyDataReady sets it and
     * stopScan forces it.
     */
    boolean dataReady;
    final Object dataLock = new Object();
    final List pendingRequests = new ArrayList();

    private ScanTask startTask;
    private ScanTask scanTask;

    private CloudScanHandler handler;

    AsyncCloudScanController(EngineConfig config) {
        super(config);
    }

    /**
     * Keeps a per-day total in shared prefs and skips generation 1, which the data limit also
     * exempts. Passing 0 only reloads today's total, or resets it on a new day.
     */
    synchronized void recordDataConsumed(long dataConsumed) {
        if (NetworkUtils.getNetworkGeneration(context) == 1) {
            return;
        }

        SharedPrefs sharedPrefs = getPrefs();
        long recordTime = sharedPrefs.getLong("DataConsumeRecordDay", 0);
        // Whole UTC days since the epoch: 1,000,000,000,000 ms / 86,400,000 gives day 11574.
        long nowTime = System.currentTimeMillis() / 86400000;
        sharedPrefs.putLong("DataConsumeRecordDay", nowTime);

        if (recordTime != nowTime) {
            totalDataConsumed = dataConsumed;
            sharedPrefs.putLong("TotalDataConsumed", totalDataConsumed);
        } else {
            this.totalDataConsumed = sharedPrefs.getLong("TotalDataConsumed", 0);
            if (dataConsumed != 0) {
                totalDataConsumed += dataConsumed;
                sharedPrefs.putLong("TotalDataConsumed", totalDataConsumed);
            }
        }
    }

    /**
     * Fills a cloud input from a cached result, or from the input itself when there is none.
     * Returns true only if the input ends with a non-empty mf_md5; every early false makes
     * ScanTask report FAILURE with risk level 3.
     */
    static boolean prepareCloudInput(
            AsyncCloudScanController controller, ScanResult result, ScanInput input) {

        String md5 = null;
        String mfMd5 = null;
        String keyHash = null;
        long apkSize = 0;
        String fileName = null;

        String path = null;
        if (result != null) {
            md5 = result.getExtra("md5");
            mfMd5 = result.getExtra("mf_md5");
            keyHash = result.getExtra("new_keyhash");
            fileName = result.getFileName();
            apkSize = result.getLongExtra("apk_size");
            path = result.getFilePath();
        } else {
            path = input.getFilePath();
            fileName = input.getFileName();
            md5 = input.getExtra("md5");
        }
        // A size of 0 or less means none was cached, so the file length is used and a missing file
        // rejects the input. With no path the size stays 0.
        if (path != null && apkSize <= 0) {
            File file = new File(path);
            if (file.exists()) {
                apkSize = file.length();
            } else {
                return false;
            }
        }
        // set apk size for check large size
        input.putExtra("apk_size", String.valueOf(apkSize));
        if (apkSize > controller.cloudConfig.getCloudMaxSize()) {
            Logger.i("AsyncCloudScanController", "cloud scan skip, for too large ：" + input.getFilePath());
            // big file, just pass ...
            return false;
        }

        // prepare string for mf_md5
        CategoryMask keyOpt = controller.cloudConfig.getKeyOpt();

        // 需要补充收集的信息：1 mf_md5，0x100 文件名，0x10 keyhash
        int flag = 0;
        // Only the APK md5 is computed here, through md5Provider; the other missing fields are
        // gathered in one collectInfoChecked call below.
        if (keyOpt.hasApkMd5()) {
            if (TextUtils.isEmpty(md5)) {
                md5 = controller.md5Provider.transform(input.getFilePath());
                if (TextUtils.isEmpty(md5)) {
                    return false;
                }
            }
            input.putExtra("md5", md5);
        }

        if (keyOpt.hasMfMd5()) {
            if (TextUtils.isEmpty(mfMd5)) {
                flag |= 1;
            } else {
                input.putExtra("mf_md5", mfMd5);
            }
        }
        if (keyOpt.hasPackageName()) {
            if (TextUtils.isEmpty(fileName)) {
                flag |= 0x100;
            } else {
                input.setFileName(fileName);
            }
        }
        if (keyOpt.hasNewKeyHash()) {
            if (TextUtils.isEmpty(keyHash)) {
                flag |= 0x10;
            } else {
                input.putExtra("new_keyhash", keyHash);
            }
        }

        // For example, with mf_md5 and key hash both wanted and both missing, flag is 0x1 | 0x10 =
        // 0x11.
        if (flag != 0) {
            if (!ExtraUtil.collectInfoChecked(controller.context, input, path, flag, false)) {
                return false;
            }
        }

        // mf_md5 decides the outcome even when the key options do not ask for it.
        return !TextUtils.isEmpty(input.getExtra("mf_md5"));
    }

    /**
     * Needs a connected network and isCloudEnabled(). On any generation but 1, a non-negative
     * mobile data limit must not be exceeded; then the scan flags decide by generation.
     */
    static boolean isCloudScanAllowed(AsyncCloudScanController controller) {

        boolean result = false;
        if (!NetworkUtils.isNetworkAvailable(controller.context)) {
            Logger.w("AsyncCloudScanController", "Network is not connected!");
            return false;
        }

        if (!controller.isCloudEnabled()) {
            return false;
        }
        int generation = NetworkUtils.getNetworkGeneration(controller.context);
        if (generation != 1) {
            // 流量
            long cloudLimit = controller.cloudConfig.getMobileDataLimit();
            // A negative limit disables the cap. With a limit of 50 and 60 recorded today, the
            // scan is refused.
            if (cloudLimit >= 0) {
                controller.recordDataConsumed(0);
                if (controller.totalDataConsumed > cloudLimit) {
                    Logger.i("CloudScan",
                            "cloud scan disable, reason: mTotalDataConsumed: %s is larger than limit: %s",
                            controller.totalDataConsumed, cloudLimit);
                    return false;
                }
            }
        }

        ScanFlags flags = controller.cloudConfig.getCloudScanFlags();

        // 0: 关闭，1: 始终可用，其余按网络类型判断
        if (flags.hasFlag(0)) {
            Logger.i("CloudScan", "cloud scan disable, reason: CloudEngineConfig.AvailableCond.OFF");
            return false;
        } else if (flags.hasFlag(1)) {
            return true;
        }
        // Generation 1 needs flag 2, 4 needs 4, 3 needs 8 and 2 needs 16; any other generation is
        // refused.
        switch (generation) {
            case 1:
                result = flags.hasFlag(2);
                break;
            case 4:
                result = flags.hasFlag(4);
                break;
            case 3:
                result = flags.hasFlag(8);
                break;
            case 2:
                result = flags.hasFlag(16);
                break;
            default:
                Logger.i("AsyncCloudScanController", "cloud scan disable, reason: unknown network: %s", generation);
                result = false;
        }
        return result;
    }

    /**
     * Builds the cache only when one of the first three lifetimes is positive, so all-zero
     * lifetimes leave both cache and cacheTtls null. The array needs at least three entries.
     */
    public final boolean initCache() {

        long[] times = cloudConfig.getCacheTimes();
        if (times[0] > 0 || times[1] > 0 || times[2] > 0) {
            cacheTtls = times;
            CloudCacheBuilder builder = new CloudCacheBuilder(context);
            builder.maxSize(cloudConfig.getCacheMaxRecord());
            cache = builder.build();
        }
        return true;
    }

    /**
     * Returns false for a null result or when no lifetimes are set, and a zero lifetime makes its
     * group always stale. Example: WHITE with cacheTtls[1] = 3,600,000 and modifyTime exactly
     * 3,600,000 ms ago is stale, because the compare is greater-or-equal.
     */
    boolean isCacheStale(ScanResult result) {
        boolean expired = false;

        long modifyTime = 0;
        if (result != null) {
            if (cacheTtls != null) {
                ScanVerdict verdict = result.getVerdict();
                long ttl;
                if (verdict == ScanVerdict.WHITE) {
                    ttl = cacheTtls[1];
                } else if (verdict != ScanVerdict.GRAY && verdict != ScanVerdict.KNF) {
                    ttl = cacheTtls[0];
                } else {
                    ttl = cacheTtls[2];
                }
                modifyTime = result.getLongExtra("modifyTime");
                long past = System.currentTimeMillis() - modifyTime;
                expired = past >= ttl;
            }
        }
        return expired;
    }

    /**
     * Returns false rather than queuing once shutdownPrimary has cleared the pool; startAsyncScan
     * turns that into -2.
     */
    boolean executeOnPrimary(Runnable command) {
        synchronized (executorLock) {
            if (primaryExecutor != null) {
                primaryExecutor.execute(command);
                return true;
            }
            return false;
        }
    }

    private boolean executeOnSecondary(Runnable command) {
        synchronized (secondaryLock) {
            if (secondaryExecutor != null) {
                secondaryExecutor.execute(command);
                return true;
            }
            return false;
        }
    }

    /**
     * shutdown lets queued tasks finish, but the field is cleared at once, so isQuerying and
     * executeOnPrimary see no pool.
     */
    final void shutdownPrimary() {
        synchronized (executorLock) {
            if (primaryExecutor != null) {
                primaryExecutor.shutdown();
                primaryExecutor = null;
            }
        }
    }

    /**
     * 通过扫描源启动查杀
     */
    final synchronized int startFinderScan(ApkSource finder) {

        // 0 means queued, -1 means a finder scan is still running on a live pool, and -2 means the
        // submission was refused.
        final int CODE_SUC = 0;
        final int CODE_STATE_ERR = -1;
        final int CODE_EXEC_ERR = -2;

        boolean isScanning;
        synchronized (secondaryLock) {
            isScanning = scanTask != null && scanTask.isRunning();
            if (isScanning && secondaryExecutor != null && !secondaryExecutor.isShutdown()) {
                return CODE_STATE_ERR;
            }

            synchronized (secondaryLock) {
                if (secondaryExecutor == null || secondaryExecutor.isShutdown()) {

                    BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>();
                    secondaryExecutor = new ThreadPoolExecutor(
                            1, 1, 0, TimeUnit.MILLISECONDS, queue, new NamedThreadFactory("banana"));
                }
            }

            // scanTask is replaced before queuing so the running check above sees the newest task.
            scanTask = new ScanTask(this, finder, ScanTask.MODE_SYNC_FIND);
            return executeOnSecondary(scanTask) ? CODE_SUC : CODE_EXEC_ERR;
        }
    }

    /**
     * Requests count only while started. The waiting task copies the list once notifyDataReady
     * fires, so later additions miss that run.
     */
    public final void addPendingRequest(ScanInput input) {
        if (!stopped.get()) {
            pendingRequests.add(input);
        }
    }

    public final void clearPendingRequests() {
        if (!stopped.get()) {
            pendingRequests.clear();
        }
    }

    public final void notifyDataReady() {
        if (!stopped.get()) {
            synchronized (dataLock) {
                dataReady = true;
                dataLock.notifyAll();
            }
        }
    }

    /**
     * Order matters. stopped goes up first so tasks quit at their next check, and dataReady is
     * forced so a task waiting for requests wakes. Then the running engine is reset or the handler
     * is cancelled, and the primary pool is shut down.
     */
    public final synchronized void stopScan() {
        stopped.set(true);

        synchronized (dataLock) {
            dataReady = true;
            dataLock.notifyAll();
        }
        if (startTask != null && startTask.isRunning()) {
            startTask.stopEngine();
        } else if (handler != null && handler.isRunning()) {
            handler.cancel();
        }
        shutdownPrimary();
    }

    final synchronized int startAsyncScan() {

        final int CODE_SUC = 0;
        final int CODE_STATE_ERR = -1;
        final int CODE_EXEC_ERR = -2;
        // Returns -1 only while a scan runs on a live pool; otherwise earlier state is
        // overwritten.
        if (isScanning() && primaryExecutor != null && !primaryExecutor.isShutdown()) {
            return CODE_STATE_ERR;
        }

        // Cleared before queuing so the new task waits for a fresh notifyDataReady instead of the
        // value stopScan left.
        stopped.set(false);
        dataReady = false;

        synchronized (executorLock) {
            if (primaryExecutor == null || primaryExecutor.isShutdown()) {
                BlockingQueue<Runnable> queue = new LinkedBlockingDeque<Runnable>();
                primaryExecutor = new ThreadPoolExecutor(
                        1, 1, 0, TimeUnit.MILLISECONDS, queue, new NamedThreadFactory("cherry"));
            }
        }

        startTask = new ScanTask(this);
        return executeOnPrimary(startTask) ? CODE_SUC : CODE_EXEC_ERR;
    }

    @Override
    public final void onMissedInput(ScanInput input) {
        resultMap.put(input.getFileHash(), input);
    }

    /**
     * Computes the hash before the lookup, and an interrupt only ends the wait early. Returns null
     * without a cache, on a miss, or when the hit is stale.
     */
    final ScanResult getCachedResult(ScanInput input) {
        input.computeFileHash();
        // 云查的结果经缓存交给扫描: 云查进行中时等它写入缓存, 最多 10 秒
        for (int waited = 0; waited < 10000 && isQuerying(); waited += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        ScanResult result = null;
        if (cache != null) {
            result = cache.find(input);
            if (result != null) {
                if (isCacheStale(result)) {
                    result = null;
                }
            }
        }
        return result;
    }

    private boolean isQuerying() {
        synchronized (executorLock) {
            synchronized (secondaryLock) {
                return primaryExecutor != null || secondaryExecutor != null;
            }
        }
    }

    public final synchronized boolean isStopping() {
        return handler != null && handler.isCancelled();
    }

    /**
     * A finder scan on the secondary pool does not count as scanning here.
     */
    public final synchronized boolean isScanning() {
        boolean isRunning = false;
        if (startTask != null && startTask.isRunning()) {
            isRunning = true;
        } else {
            if (handler != null && handler.isRunning()) {
                isRunning = true;
            }
        }
        return isRunning;
    }
}
