/*
 * Runs one cloud scan pass in one of three modes: mode 1 waits for the controller's pending
 * requests, mode 3 lists items from an ApkSource, and mode 2 takes a given list and is the only
 * mode that reports to a ScanHandler. run() checks whether cloud scanning is allowed, gathers the
 * requests and answers fresh cache hits directly. It prepares the rest and sends them in batches
 * to a CloudScanner, storing results in the cache and telling the result listener. Afterwards it
 * trims the cache on a new thread (except in mode 2) and shuts down the pool its mode ran on.
 */
package com.cyroza.engine.cloud.scan;

import android.text.TextUtils;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.scan.core.extra.ExtraUtil;
import com.cyroza.engine.cloud.filter.CloudScanner;
import com.cyroza.engine.cloud.filter.ResultFilter;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查杀任务
 */
final class ScanTask implements Runnable {

    private static final int MODE_ASYNC_FIND = 1;
    static final int MODE_SYNC_FIND = 3;

    final AsyncCloudScanController controller;
    private ApkSource finder;

    private final ResultFilter scanEngine;
    /**
     * Volatile because the controller reads it from other threads to tell whether this task is
     * active.
     */
    private volatile boolean running;
    private final int mode;

    /**
     * Set only by the mode-2 constructor; when present, it takes precedence over any source in
     * collectRequests.
     */
    private List inputList;
    private ScanHandler callback;

    ScanTask(AsyncCloudScanController controller) {
        this(controller, null, MODE_ASYNC_FIND);
    }

    ScanTask(AsyncCloudScanController controller, ApkSource finder, int mode) {

        this.controller = controller;
        this.finder = finder;

        this.scanEngine = new CloudScanner(controller.getConfig(), controller.cloudConfig);
        this.running = false;
        this.mode = mode;
    }

    ScanTask(AsyncCloudScanController controller, List inputList, ScanHandler callback) {
        this.controller = controller;
        this.inputList = inputList;
        this.callback = callback;

        this.scanEngine = new CloudScanner(controller.getConfig(), controller.cloudConfig);
        this.running = false;
        this.mode = 2;
    }

    /**
     * 从扫描源中获取扫描项
     */
    private List collectRequests(ApkSource apkSource) {

        // Mode 2's list wins. A null source means mode 1, which blocks until dataReady and then
        // copies pendingRequests; otherwise the source lists its items. An interrupt yields an
        // empty list.
        List requests;
        if (inputList != null) {
            requests = inputList;
        } else if (apkSource == null) {
            synchronized (controller.dataLock) {
                try {
                    while (!controller.dataReady) {
                        controller.dataLock.wait();
                    }
                    requests = new ArrayList(controller.pendingRequests);
                } catch (InterruptedException e) {
                    Logger.i("interrupted while find data", e);
                    requests = Collections.emptyList();
                }
            }
        } else requests = apkSource.list();
        return requests;
    }

    /**
     * 发送查杀结果
     */
    private void addResult(ScanResult result, int riskValue, List results) {
        // Acts only in mode 2 with a handler: the result is reported with the given risk level,
        // then cached as INFO. Later runs treat INFO as no cache, so the file is queried again. In
        // other modes, failures and timeouts are not cached at all.
        if (shouldReport()) {
            result.setRiskLevel(riskValue);
            ExtraUtil.fillCertInfo(controller.context, result, controller.cloudConfig.getExtra());
            callback.sendResult(result);

            result.setVerdict(ScanVerdict.INFO);
            results.add(result);
        }
    }

    /**
     * Used when cloud scanning is refused in mode 2. Each input gets its cached result, or a new
     * FAILURE with risk level 5 when there is none or only an INFO placeholder. Stops early once
     * the controller is stopped.
     */
    private void applyFallbackResults(List requests) {
        ScanResult failure;
        for (Object obj : requests) {
            if (controller.stopped.get()) {
                break;
            }
            ScanInput input = (ScanInput) obj;
            failure = controller.cache != null ? controller.cache.find(input) : null;
            // if still no cache
            if (failure == null || failure.getVerdict() == ScanVerdict.INFO) {
                failure = new ScanResult(input);
                failure.setVerdict(ScanVerdict.FAILURE);
                failure.setRiskLevel(5);
            }

            failure.updateAction(input.getMode(), 4, false);

            if (shouldReport()) {
                callback.sendResult(failure);
            }
        }
    }

    /**
     * Splits the requests into chunks of at most batchLimit, capped at 1000: 2500 requests with a
     * limit of 1000 go out as 1000, 1000 and 500. A stop between or inside batches stores what was
     * gathered and returns without telling the listener or recording consumption.
     */
    private void scanInBatches(List requests, int batchLimit) {
        long totalConsumed = 0;
        Map dataMap = new HashMap();
        List results = new ArrayList();
        int size = requests.size();
        List apkList;
        if (batchLimit > 1000) {
            batchLimit = 1000;
        }
        for (int i = 0; i < size; ) {
            if (isStopped()) {
                dispatchResults(results);
                return;
            }
            if (size - i >= batchLimit) {
                apkList = requests.subList(i, i + batchLimit);
                i += apkList.size();
            } else {
                apkList = requests.subList(i, size);
                i += apkList.size();
            }
            for (ScanResult rawResult : (List<ScanResult>) scanEngine.filter(apkList)) {
                if (isStopped()) {
                    dispatchResults(results);
                    return;
                }

                rawResult.updateAction(4, 4, false);

                switch (rawResult.getVerdict()) {
                    // Scan failures get risk 3 and timeouts get risk 7.
                    case FAILURE:
                        addResult(rawResult, 3, results);
                        break;
                    case TIMEOUT:
                        Logger.d("handler Timeout");
                        addResult(rawResult, 7, results);
                        break;
                    default:
                        ExtraUtil.fillCertInfo(controller.context, rawResult, controller.cloudConfig.getExtra());
                        results.add(rawResult);
                        if (shouldReport()) {
                            callback.sendResult(rawResult);
                        }
                        // Only definite WHITE and BLACK verdicts reach the listener's map.
                        if (rawResult.getVerdict() == ScanVerdict.WHITE || rawResult.getVerdict() == ScanVerdict.BLACK) {
                            dataMap.put(rawResult.getFileHash(), rawResult);
                        }
                }
                // The summed durations are what recordDataConsumed adds to the daily total.
                totalConsumed += rawResult.getDuration();
            }
            if (isStopped()) {
                dispatchResults(results);
                return;
            }
        }
        // The listener hears only after every batch completes, before the cache write and the
        // consumption record.
        notifyResultMap(dataMap);
        dispatchResults(results);
        controller.recordDataConsumed(totalConsumed);
    }

    private void notifyResultMap(Map map) {
        if (controller.resultListener != null) {
            controller.resultListener.onResults(map);
        }
    }

    /**
     * Reports fresh non-INFO cache hits directly and skips them, backfills inputs from stale hits,
     * and moves inputs that prepareCloudInput accepts into enabledRequests. Rejected inputs are
     * reported as FAILURE with risk 3. Returns false if stopped part way.
     */
    private boolean scanRequests(List requests, List enabledRequests) {
        ScanInput input;
        ScanResult cached;
        boolean expired;
        for (Object requestObj : requests) {
            if (isStopped()) {
                return false;
            }

            input = (ScanInput) requestObj;
            if (input == null) continue;

            input.computeFileHash();

            expired = false;

            if (controller.cache != null) {
                cached = controller.cache.find(input);
                expired = controller.isCacheStale(cached);
                if (cached == null || expired || (cached != null && ScanVerdict.INFO.equals(cached.getVerdict()))) {
                    // no cache or expired, do scan late
                } else {
                    cached.updateAction(input.getMode(), 4, true);
                    // report result info
                    if (shouldReport()) {
                        ExtraUtil.fillCertInfo(controller.context, cached, controller.cloudConfig.getExtra());
                        callback.sendResult(cached);
                    }
                    continue;
                }
            } else {
                cached = null;
            }

            if (isStopped()) {
                return false;
            }
            // 缓存已过期时，用缓存中的信息回填输入
            if (expired && input != null && cached != null) {
                input.setFileName(cached.getFileName());
                String dirPath = cached.getDirectoryPath();
                if (!TextUtils.isEmpty(dirPath)) {
                    input.setDirectoryPath(dirPath);
                }
                String md5 = cached.getExtra("md5");

                if (!TextUtils.isEmpty(md5)) {
                    input.putExtra("md5", md5);
                }
                String certMd5 = cached.getExtra("certMd5");

                if (!TextUtils.isEmpty(certMd5)) {
                    input.putExtra("certMd5", certMd5);
                }
                String mfMd5 = cached.getExtra("mf_md5");

                if (!TextUtils.isEmpty(mfMd5)) {
                    input.putExtra("mf_md5", mfMd5);
                }
                String keyHash = cached.getExtra("new_keyhash");

                if (!TextUtils.isEmpty(keyHash)) {
                    input.putExtra("new_keyhash", keyHash);
                }

                int uid = cached.getUid();
                if (uid != 0) {
                    input.setUid(uid);
                }
            }
            if (isStopped()) {
                return false;
            }


            // A cached entry, stale or INFO, is passed as the source so its stored fields and size
            // are reused.
            if (!AsyncCloudScanController.prepareCloudInput(controller, cached, input)) {
                if (shouldReport()) {


                    ScanResult result = new ScanResult(input);
                    result.setVerdict(ScanVerdict.FAILURE);
                    result.setRiskLevel(3);
                    ExtraUtil.fillCertInfo(controller.context, result, controller.cloudConfig.getExtra());
                    result.updateAction(input.getMode(), 4, false);
                    callback.sendResult(result);
                }
                continue;
            }


            // fill in enabled queue
            enabledRequests.add(input);
        }
        return true;
    }

    /**
     * Writes results into the cache in one call; nothing happens without a cache or with an empty
     * list.
     */
    private void dispatchResults(List results) {
        if (controller.cache != null && !results.isEmpty()) {
            controller.cache.upsertAll(results);
        }
    }

    /**
     * Stores INFO placeholders for inputs that were prepared but never queried, so the next run
     * queries them again.
     */
    private void markInfoResults(List requests) {
        if (!requests.isEmpty()) {
            List results = new ArrayList();
            for (Object requestObj : requests) {
                ScanResult result = new ScanResult((ScanInput) requestObj);
                result.setVerdict(ScanVerdict.INFO);
                results.add(result);
            }
            dispatchResults(results);
        }
    }

    /**
     * Only mode 2 with a handler sends results out; the other modes report only through the cache
     * and the result listener.
     */
    private boolean shouldReport() {
        return mode == 2 && callback != null;
    }

    /**
     * Mode 3 ignores the stopped flag, so a finder scan runs to the end even after stopScan.
     */
    private boolean isStopped() {
        return mode != MODE_SYNC_FIND && controller.stopped.get();
    }

    final boolean isRunning() {
        return this.running;
    }

    final void stopEngine() {
        scanEngine.reset();
    }

    @Override
    public final void run() {
        running = true;

        boolean isCloudAllowed = AsyncCloudScanController.isCloudScanAllowed(controller);
        List requests;

        // When cloud scanning is refused, modes 1 and 3 skip collecting entirely (mode 1 never
        // waits for data) and just send the listener an empty map.
        if (!isCloudAllowed && (mode == ScanTask.MODE_ASYNC_FIND || mode == ScanTask.MODE_SYNC_FIND)) {
            notifyResultMap(new HashMap());
        } else {

            requests = collectRequests(finder);

            // Only mode 2 gets here while refused, so its callers still receive fallback results.
            if (!isCloudAllowed) {
                notifyResultMap(new HashMap());

                applyFallbackResults(requests);

            } else {

                List enabledRequests = new ArrayList();

                // remove repeated, prepare file info, fill in enabled queue
                if (!scanRequests(requests, enabledRequests)) {
                    // Stopped during preparation, so nothing is queried.
                    markInfoResults(enabledRequests);
                } else {
                    if (enabledRequests.isEmpty()) {
                        notifyResultMap(new HashMap());
                    } else {
                        if (isStopped()) {
                            markInfoResults(enabledRequests);
                        } else {
                            scanInBatches(enabledRequests, controller.cloudConfig.getBatchLimit());
                        }
                    }
                }
            }
        }
        // 在新线程中打开缓存
        if (mode != 2) {
            // Mode 2 tasks come from CloudScanHandler, whose finish paths already start this trim.
            new Thread(new ScanStartTask(controller)).start();
        }
        // Cleared before the pool shutdown so isScanning no longer reports this task.
        running = false;
        // Mode 2 leaves the primary pool running; mode 1 shuts it, and mode 3 shuts and clears the
        // secondary pool under its lock.
        switch (mode) {
            case MODE_ASYNC_FIND:
                controller.shutdownPrimary();
                break;
            case MODE_SYNC_FIND:
                synchronized (controller.secondaryLock) {
                    if (controller.secondaryExecutor != null) {
                        controller.secondaryExecutor.shutdown();
                        controller.secondaryExecutor = null;
                    }
                }
                break;
        }
    }
}
