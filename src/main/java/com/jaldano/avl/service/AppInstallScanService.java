/*
 * Scans one newly installed app per intent on IntentService's worker thread and reports the
 * outcome. onCreate puts the service in the foreground with a notification. onHandleIntent looks
 * up the app's name and path and times an engine scan with the shared stopwatch. showScanResult
 * then updates the notification, and uploadResult saves a one-app scan record on another thread. A
 * thrown or null scan cancels the notification and saves nothing.
 */
package com.jaldano.avl.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.clean.DbSaveTask;
import com.jaldano.avl.clean.ScanDbHelper;
import com.jaldano.avl.core.notification.ScanNotifier;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.avl.util.Stopwatch;
import com.jaldano.avl.util.TimeUtils;
import com.cyroza.engine.AVLAppInfo;

public class AppInstallScanService extends IntentService {

    private Stopwatch stopwatch;
    private ScanNotifier notifier;

    public AppInstallScanService() {
        super("AppInstallScanService");
    }

    /**
     * Describes a single app, so for levels 0, 1 and 2 exactly one count is 1: level 2 sets
     * dangerCount and level 1 sets warningCount. Any other level leaves all three at 0.
     */
    private InfoEntity buildRecord(int result, Stopwatch timer) {
        InfoEntity record = new InfoEntity();
        record.setName("RealTimefinish");
        record.setScanTime(TimeUtils.getCurrentTime());
        record.setDuration(timer.getElapsedString());
        record.setTotalCount(1);
        // danger level: 0 safe, 1 malicious, 2 risky
        record.setSafeCount(result == 0 ? 1 : 0);
        record.setDangerCount(result == 2 ? 1 : 0);
        record.setWarningCount(result == 1 ? 1 : 0);
        record.setRiskLevel(result);
        return record;
    }

    private void uploadResult(AVLAppInfo appInfo) {
        InfoEntity record = buildRecord(appInfo.getDangerLevel(), stopwatch);
        GroupEntity group = ScanDbHelper.toScanItem(appInfo);
        ApkRecord riskInfo = ScanDbHelper.toRiskItem(appInfo);
        // The database write runs on its own thread, off the worker. Clear-before is false, so
        // this record is added alongside earlier ones.
        new Thread(new DbSaveTask().setRecord(record).addItem(group).addRisk(riskInfo).setClearBefore(false)).start();
    }

    private void showScanResult(AVLAppInfo appInfo, String appName) {
        int result = appInfo.getDangerLevel();
        String tips = null;
        if (result == 0) {
            notifier.showScanning(String.format(getString(R.string.xxx_is_safe), appName), "");
        } else {
            // Id 2 is the scanning notification from onCreate, and it is cancelled before a
            // warning notice is shown.
            notifier.cancelNotification(2);
            if (result == 2) {
                tips = String.format(getString(R.string.xxx_is_risky_app), appName);
            } else if (result == 1) {
                tips = String.format(getString(R.string.xxx_is_malicious_app), appName);
            }
            // A level other than 1 or 2 leaves tips null, which isEmpty treats as empty, so no
            // notice appears.
            if (!TextUtils.isEmpty(tips)) {
                notifier.showNotice(tips);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new ScanNotifier(this);
        // Must run here because on Android O and later the receiver starts this service with
        // startForegroundService, which requires startForeground soon after.
        startForeground(2,
                notifier.showScanning(getString(R.string.avl_scanning), getString(R.string.scan_init)));
        stopwatch = new Stopwatch();
    }

    @Override
    public void onDestroy() {
        stopForeground(false);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AVLAppInfo result = null;
        String packageName = intent == null ? null : intent.getStringExtra("package_name");
        if (!TextUtils.isEmpty(packageName)) {
            String appName = PackageHelper.getAppName(this, packageName);
            if (!TextUtils.isEmpty(appName)) {
                // Reuses id 2 so the same notification now names the app being scanned.
                startForeground(2,
                        notifier.showScanning(String.format(getString(R.string.scan_install_xxx), appName), appName));
                EngineUpdater.init();
                stopwatch.start();
                try {
                    result = EngineUpdater.scan(PackageHelper.getAppPath(this, packageName));
                } catch (Exception e) {
                    AppLog.error("scan exception", e);
                }
                stopwatch.stop();
                if (result == null) {
                    notifier.cancelNotification(2);
                    return;
                }
                showScanResult(result, appName);
                uploadResult(result);
            }
        }
    }
}
