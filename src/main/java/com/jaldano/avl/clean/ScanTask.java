/*
 * Runs one scan through the engine and also acts as the engine's listener. Each per-file callback
 * updates counters, classified cells, risk records and a shared ScanResult. Progress goes to a
 * foreground notification and, as copies posted to the main looper, to the current ScanCallback.
 * On finish or stop it builds the scan log, hands everything to a DbSaveTask on a new thread and
 * shows the result notification.
 */
package com.jaldano.avl.clean;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.core.notification.ScanNotifier;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.util.RateLimiter;
import com.jaldano.avl.util.Stopwatch;
import com.jaldano.avl.util.TimeUtils;
import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.AVLEngine;
import com.cyroza.engine.AVLScanListener;

import java.util.ArrayList;
import java.util.List;

public class ScanTask implements Runnable, AVLScanListener {
    // 0: scan installed apps, 1: scan the given directories
    private int scanMode = 0;
    /**
     * volatile so a callback swapped in by setCallback is seen by the thread that runs
     * publishResult.
     */
    private volatile ScanCallback callback;
    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Service service;
    /**
     * Cells sorted by engine danger level, with 2 as danger, 1 as warning and anything else as
     * safe; their sizes fill the scan log.
     */
    private final ArrayList<GroupEntity> safeItems = new ArrayList<>();
    private final ArrayList<GroupEntity> dangerItems = new ArrayList<>();
    private final ArrayList<GroupEntity> warningItems = new ArrayList<>();
    /**
     * Holds only level 1 and 2 results, as converted by ScanDbHelper.toRiskItem.
     */
    private final ArrayList<ApkRecord> riskRecords = new ArrayList<>();
    private ScanResult result;
    private final Stopwatch timer = new Stopwatch();
    private InfoEntity scanRecord;
    private int scannedCount;
    private int warningCount;
    private int dangerCount;
    private ScanNotifier notifier;

    /**
     * Set by scanCount; until then it is 0, which keeps the percent at 0.
     */
    private volatile int totalCount;
    private List<String> scanDirs;
    private String progressFormat;
    /**
     * Throttles the updates publishResult sends during the scan.
     */
    private RateLimiter throttle;

    private ProgressListener progressListener;


    /**
     * Directory mode: scanMode is set to 1 after the delegating constructor, so run calls scanDir
     * with these paths.
     */
    public ScanTask(Service service, ScanCallback callback, List<String> scanDirs) {
        this(service, callback);
        this.scanDirs = scanDirs;
        scanMode = 1;
    }

    /**
     * Construction already promotes the service to the foreground with an initial progress
     * notification under id 3.
     */
    public ScanTask(Service service, ScanCallback callback) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.callback = callback;
        result = new ScanResult();
        notifier = new ScanNotifier(context);
        progressFormat = context.getString(R.string.avl_scanning_xxx_percent);
        throttle = new RateLimiter(50L);
        showForeground();
    }

    /**
     * Every stage change goes through here so the listener and the result stay in step.
     */
    private void notifyProgress(int stage) {
        result.setStage(stage);
        if (progressListener != null)  {
            progressListener.onProgress(stage);
        }
    }

    /**
     * Drops the progress notification and the foreground state, then shows the summary only if a
     * callback exists and asks for it.
     */
    private void showResultNotice(int danger, int warning) {
        notifier.cancelNotification(3);
        service.stopForeground(true);
        if (callback != null && callback.shouldNotifyResult()) {
            notifier.showScanResult(danger, warning);
        }
    }

    private void updateNotification(ScanResult result) {
        String title = String.format(progressFormat, result.getPercent());
        notifier.showProgress(title, result.getAppName());
    }

    public int getScanMode() {
        return scanMode;
    }

    /**
     * A newly attached callback gets the current state at once, bypassing the throttle.
     */
    public void setCallback(ScanCallback callback) {
        this.callback = callback;
        if (this.callback != null && result != null) {
            publishResult(true);
        }
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * An engine crash is handled like a stop, so partial results are still saved and reported.
     */
    @Override
    public void onCrash() {
        AppLog.debug(2, "onCrash");
        scanStop();
    }

    /**
     * The listener methods below report this call's progress.
     */
    @Override
    public void run() {
        if (scanMode == 0) {
            AVLEngine.scanAll(context, this, 0);
        } else if (scanMode == 1) {
            AppLog.debug(2, "SCAN DIRS: " + (scanDirs == null ? "" : scanDirs.toString()));
            AVLEngine.scanDir(context, this, scanDirs);
        }
    }

    @Override
    public void scanCount(int total) {
        this.totalCount = total;
    }

    @Override
    public void scanFinished() {
        AppLog.debug(2, "scanFinished");
        // The stage moves to 3 before saving, so the final publish is never throttled and takes
        // the summary branch.
        timer.stop();
        notifyProgress(3);
        saveRecord(false);
        startSaveTask();
        publishResult(false);
    }

    @Override
    public void scanSingleEnd(AVLAppInfo info) {
        AppLog.debug(2, "scanSingleEnd SCAN FILE: " + (info == null ? "" : info.getPath())
                + " virusName: " + (info == null ? "" : info.getVirusName()));
        // The count is raised before the result is filled in, so the percent includes this file;
        // for example, the 3rd of 12 files gives 25.
        this.scannedCount++;
        countRisk(info);
        result.setAppName(info == null ? "" : info.getAppName());
        result.setPath(info == null ? "" : info.getPath());
        result.setScannedCount(scannedCount);
        result.setTotalCount(totalCount);
        result.setPercent(computeProgress());
        result.setWarningCount(warningCount);
        result.setDangerCount(dangerCount);
        classifyItem(info);
        collectRisk(info);
        publishResult(false);
    }

    /**
     * Reports the file about to be scanned without changing the counters or the percent.
     */
    @Override
    public void scanSingleIng(String appName, String packageName, String path) {
        AppLog.debug(2, "scanSingleIng SCAN FILE: " + path);
        result.setAppName(appName);
        result.setTotalCount(totalCount);
        result.setPath(path);
        publishResult(false);
    }

    @Override
    public void scanStart() {
        AppLog.debug(2, "scanStart");
        // The stopwatch starts here, so the stored duration runs from scanStart to finish or stop.
        timer.start();
        result.setScanMode(scanMode);
        notifyProgress(2);
    }

    @Override
    public void scanStop() {
        AppLog.debug(2, "scanStop");
        timer.stop();
        notifyProgress(4);
        saveRecord(true);
        startSaveTask();
        publishResult(false);
    }

    /**
     * Warnings take priority: one warning plus five dangers still gives 1.
     */
    private int computeRiskLevel() {
        if (!warningItems.isEmpty()) {
            return 1;
        }
        if (!dangerItems.isEmpty()) {
            return 2;
        }
        return 0;
    }

    /**
     * Name built from mode and outcome; for example, mode 1 stopped gives "Customstop", and an
     * unknown mode gives an empty name.
     */
    private String buildRecordName(boolean stopped) {
        String suffix = stopped ? "stop" : "finish";
        if (scanMode == 0) {
            return "app" + suffix;
        }
        if (scanMode == 1) {
            return "Custom" + suffix;
        }
        return "";
    }

    /**
     * Totals come from the classified lists, not the running counters, so a null info counts as
     * scanned but is left out of these totals.
     */
    private void saveRecord(boolean stopped) {
        InfoEntity e = new InfoEntity();
        e.setName(buildRecordName(stopped));
        e.setScanTime(TimeUtils.getCurrentTime());
        e.setDuration(timer.getElapsedString());
        e.setTotalCount(safeItems.size() + dangerItems.size() + warningItems.size());
        e.setSafeCount(safeItems.size());
        e.setDangerCount(dangerItems.size());
        e.setWarningCount(warningItems.size());
        e.setRiskLevel(computeRiskLevel());
        this.scanRecord = e;
    }

    /**
     * toScanItem returns null only for a null info, so every real result lands in exactly one
     * list.
     */
    private void classifyItem(AVLAppInfo info) {
        GroupEntity item = ScanDbHelper.toScanItem(info);
        if (item != null) {
            int level = item.getDangerLevel();
            if (level == 2) {
                dangerItems.add(item);
            } else if (level == 1) {
                warningItems.add(item);
            } else {
                safeItems.add(item);
            }
        }
    }

    private void collectRisk(AVLAppInfo info) {
        ApkRecord record = ScanDbHelper.toRiskItem(info);
        if (record != null) {
            riskRecords.add(record);
        }
    }

    /**
     * Integer division truncates, so 100 is reached only when every counted file has ended.
     */
    private int computeProgress() {
        if (totalCount <= 0) {
            return 0;
        }
        return (scannedCount * 100) / totalCount;
    }

    private void countRisk(AVLAppInfo info) {
        if (info == null) {
            return;
        }
        int level = info.getDangerLevel();
        if (level == 1) {
            warningCount++;
        } else if (level == 2) {
            dangerCount++;
        }
    }

    private void publishResult(boolean immediate) {
        // while scanning, updates are rate-limited unless forced or complete
        if (!immediate
                && result.getStage() == 2
                && !throttle.tryAcquire()
                && result.getPercent() < 100) {
            return;
        }
        // The snapshot is taken on the scan thread so the posted Runnable reads fixed values while
        // result keeps changing.
        final ScanResult snapshot = result.copy();
        if (snapshot.getStage() == 2) {
            updateNotification(snapshot);
        } else {
            // Any stage other than 2 ends the progress display and shows the summary using the
            // running counters.
            showResultNotice(dangerCount, warningCount);
        }
        // Read once into a local so the Runnable delivers to the callback that was current at
        // publish time.
        final ScanCallback target = callback;
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onScanResult(snapshot);
                }
            });
        }
    }

    /**
     * Merges the cells into one list ordered safe, danger, warning; clearBefore makes the stored
     * risk table hold only this scan's risks whenever any were found.
     */
    private void startSaveTask() {
        ArrayList<GroupEntity> list = new ArrayList<>();
        list.addAll(safeItems);
        list.addAll(dangerItems);
        list.addAll(warningItems);
        new Thread(new DbSaveTask()
                .setRecord(scanRecord)
                .setItems(list)
                .setRisks(riskRecords)
                .setClearBefore(true)).start();
    }

    /**
     * Uses id 3, the same id that showProgress updates and showResultNotice cancels.
     */
    private void showForeground() {
        Notification notification = notifier.showProgress(context.getString(R.string.scanning_title),
                context.getString(R.string.scan_init));
        service.startForeground(3, notification);
    }

}
