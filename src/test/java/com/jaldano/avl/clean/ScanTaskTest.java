/*
 * Drives ScanTask by starting the engine's "av" scan module directly with a ScanListenerAdapter
 * wrapped around the task, and collects each ScanResult the task reports through one shared
 * callback. Each test first calls SdkHost.initBehindTheCheck, builds the task around a
 * Robolectric-created AVLScanService and then waits on the main looper for a result at stage 3 or
 * above. It then checks the counts, the saved log, the risky-app record and the result
 * notification. The three cases are an installed-app scan, a stopped folder scan and a folder
 * holding one flagged file.
 */
package com.jaldano.avl.clean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyroza.engine.AVLEngine;
import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.api.ScanListenerAdapter;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.source.InstalledPackageSource;
import com.jaldano.avl.App;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.service.AVLScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTaskTest {
    /**
     * Every result the task reports, kept in order; waitForEnd reads only the last one. JUnit
     * makes a new instance per test, so results never carry over between tests.
     */
    private final List<ScanResult> results = new ArrayList<>();

    /**
     * Returns true from shouldNotifyResult, so the task is told to pass on each result.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult result) {
            results.add(result);
        }

        @Override
        public boolean shouldNotifyResult() {
            return true;
        }
    };

    /**
     * Polls up to 500 times. Each round advances the main looper's clock by 50 ms so posted
     * results are delivered, then sleeps 20 ms for the scan's worker. A last result at stage 3 or
     * more ends the wait; the tests expect 3 for a finished scan and 4 for a stopped one.
     */
    private ScanResult waitForEnd() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (!results.isEmpty() && results.get(results.size() - 1).getStage() >= 3) {
                return results.get(results.size() - 1);
            }
            Thread.sleep(20);
        }
        // The message carries how many results arrived, which shows whether the scan began at all.
        throw new AssertionError("scan did not end: " + results.size());
    }

    @Test
    public void anAppScanReportsTheInstalledAppThatASignatureMatchesAndSavesTheLog() throws Exception {
        SdkHost.initBehindTheCheck();
        // Writes an APK holding content the engine's signatures match, then registers it with the
        // shadow package manager at sourceDir so the installed-package source finds it.
        File apk = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "bad.apk", SdkHost.MALICIOUS);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.bad";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ScanTask task = new ScanTask(Robolectric.setupService(AVLScanService.class), callback);
        // what AVLEngine.scanAll does behind VirusScanner's key check
        ((ScanControlManager) ModuleRegistry.getModule("av")).startScan(
                new InstalledPackageSource(RuntimeEnvironment.getApplication(), false), new ScanListenerAdapter(task));
        ScanResult end = waitForEnd();
        // One warning is the single flagged app, and stage 3 is a normal finish.
        assertEquals(3, end.getStage());
        assertEquals(1, end.getWarningCount());
        // DbSaveTask saves the log, its items and the risky app on its own thread
        for (int i = 0; i < 100 && AppPreferences.getInstance().getBlackCount() == 0; i++) {
            Thread.sleep(20);
        }
        // appfinish is the name the app scan gives its log; getScanLogs lists newest first, so
        // index 0 is this scan's log.
        assertEquals("appfinish", App.getDao().getScanLogs().get(0).getName());
        assertEquals("com.example.bad", App.getDao().getAppInfos().get(0).getPackageName());
        assertEquals(1, AppPreferences.getInstance().getBlackCount());
        // the result notification, which opens the result screen
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The result notice is read under id 4, and its pending intent must open
        // ScanResultActivity.
        assertEquals("com.jaldano.avl.ui.scanlog.ScanResultActivity", shadowOf(shadowOf(nm).getNotification(4).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stoppingAScanEndsItAsCancelled() throws Exception {
        SdkHost.initBehindTheCheck();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "many");
        // Two hundred small clean files keep the scan running long enough for the stop to land
        // mid-scan.
        for (int i = 0; i < 200; i++) {
            SdkHost.write(dir, i + ".txt", "clean " + i + "\n");
        }
        List<String> dirs = Arrays.asList(dir.getPath());
        // The constructor that takes the folder list, as a custom folder scan uses.
        ScanTask task = new ScanTask(Robolectric.setupService(AVLScanService.class), callback, dirs);
        ((ScanControlManager) ModuleRegistry.getModule("av")).startScan(new FileCollector(dirs), new ScanListenerAdapter(task));
        // Steps the looper in 5 ms increments until a result reports at least one scanned file, so
        // the stop comes after the scan has really begun.
        while (results.isEmpty() || results.get(results.size() - 1).getScannedCount() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
        }
        // The stop goes through the public AVLEngine call, and the last result must then be stage
        // 4.
        AVLEngine.stopScan(RuntimeEnvironment.getApplication());
        assertEquals(4, waitForEnd().getStage());
    }

    @Test
    public void aCustomScanOfAFolderReportsTheOneInfectedFile() throws Exception {
        SdkHost.initBehindTheCheck();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        SdkHost.write(dir, "infected.txt", SdkHost.MALICIOUS);
        SdkHost.write(dir, "a.txt", "clean one\n");
        SdkHost.write(dir, "b.txt", "clean two\n");
        List<String> dirs = Arrays.asList(dir.getPath());
        ScanTask task = new ScanTask(Robolectric.setupService(AVLScanService.class), callback, dirs);
        // what AVLEngine.scanDir does behind VirusScanner's key check
        ((ScanControlManager) ModuleRegistry.getModule("av")).startScan(new FileCollector(dirs), new ScanListenerAdapter(task));
        ScanResult end = waitForEnd();
        assertEquals(3, end.getStage());
        // The flagged file may count as a warning or as a danger, so the sum is checked: one of
        // the three files.
        assertEquals(1, end.getWarningCount() + end.getDangerCount());
    }
}
