/*
 * Covers the scan-log and scan-result screens against rows written straight into the app's store.
 * ScanLogActivity lists logs newest first, opens ScanlogInfo with a log's summary and items, and
 * clears all logs after a confirm dialog. ScanResultActivity lists the risky apps and files that
 * ScanDbHelper.refreshCache loads. Once something is ticked, its clean button deletes picked files
 * from disk and asks Android to uninstall picked apps. An app's removal broadcast then drops it
 * from the list and from the store.
 */
package com.jaldano.avl.ui.scanlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyroza.engine.SdkHost;
import com.jaldano.avl.App;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.clean.ScanDbHelper;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanLogScreensTest {

    private static void settle() throws InterruptedException {
        // Twenty rounds of 20 ms looper time and a 10 ms sleep, so queued loads and deletes can
        // finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Builds a log row: risky goes to the danger count, malicious to the warning count, and level
     * is the log's risk level.
     */
    private static InfoEntity log(String name, int total, int safe, int risky, int malicious, int level) {
        InfoEntity log = new InfoEntity();
        log.setName(name);
        log.setScanTime("2026.12.10 12:00:00");
        log.setDuration("00:00:03");
        log.setTotalCount(total);
        log.setSafeCount(safe);
        log.setDangerCount(risky);
        log.setWarningCount(malicious);
        log.setRiskLevel(level);
        return log;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theLogScreenListsLogsNewestFirstOpensOneWithItsDetailsAndClearsThemAll() throws Exception {
        AppHost.launch();
        App.getDao().insertScanLog(log("appfinish", 5, 5, 0, 0, 0));
        // This log is inserted later, so the list shows it first; its id links the item below.
        long custom = App.getDao().insertScanLog(log("Customfinish", 3, 1, 1, 1, 1));
        GroupEntity item = new GroupEntity();
        item.setRecordId(custom);
        item.setPath("/sdcard/malicious.txt");
        item.setDangerLevel(1);
        item.setVirusName("Trojan/Android.AVLTest.a[prv]");
        App.getDao().insertScanCells(Arrays.asList(item));

        ScanLogActivity screen = Robolectric.buildActivity(ScanLogActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.logListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Customfinish", ((InfoEntity) list.getAdapter().getItem(0)).getName());

        // the log opens with its flag, type, time taken, scan time and counts above its items
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        ScanlogInfo info = Robolectric.buildActivity(ScanlogInfo.class, open).setup().get();
        settle();
        // This log has risk level 1 and shows the black flag; its Customfinish name gives the
        // custom-scan title.
        assertEquals(R.drawable.black_flag, shadowOf(((ImageView) info.findViewById(R.id.log_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(info.getString(R.string.scan_finish_custom), text(info, R.id.scan_state1));
        // The duration is shown after a "Time taken:" prefix.
        assertEquals("Time taken:00:00:03", text(info, R.id.scan_total_time1));
        assertEquals("2026.12.10 12:00:00", text(info, R.id.scan_time_txt1));
        assertEquals(Arrays.asList("3", "1", "1", "1"), Arrays.asList(text(info, R.id.total_count_txt1),
                text(info, R.id.green_count_txt1), text(info, R.id.gray_count_txt1), text(info, R.id.black_count_txt1)));
        ExpandableListView items = (ExpandableListView) info.findViewById(R.id.logInfoLV);
        // The single item stored under this log's id forms its single group.
        assertEquals(1, items.getExpandableListAdapter().getGroupCount());
        assertEquals("/sdcard/malicious.txt", ((GroupEntity) items.getExpandableListAdapter().getGroup(0)).getPath());

        // clearAllButton is reached as a field, and the confirm dialog's yes button performs the
        // delete.
        screen.clearAllButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        settle();
        // Both the list and the store are empty afterwards.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, App.getDao().getScanLogs().size());
    }

    /**
     * A package whose sourceDir matches a stored risk row's path, used to install it into the
     * shadow package manager.
     */
    private static android.content.pm.PackageInfo installed(String pkg, String path) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = path;
        return info;
    }

    /**
     * A level-1 risk row; in these tests a null package marks a loose file rather than an
     * installed app.
     */
    private static ApkRecord risk(String pkg, String path) {
        ApkRecord r = new ApkRecord();
        r.setPackageName(pkg);
        r.setPath(path);
        r.setDangerLevel(1);
        r.setVirusName("Trojan/Android.AVLTest.a[prv]");
        return r;
    }

    private static void clean(ScanResultActivity screen) {
        // Presses clean, then confirms in the dialog.
        screen.clearAllButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
    }

    @Test
    public void theResultScreenCleansTheSelectedFileAndAsksToUninstallTheSelectedApp() throws Exception {
        AppHost.launch();
        File apk = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "bad.apk", SdkHost.MALICIOUS);
        // One file row, keyed by path, and one app row, keyed by package; refreshCache loads them
        // for the screen.
        App.getDao().insertAppInfos(Arrays.asList(risk(null, apk.getPath()), risk("com.example.bad", "/data/app/bad/base.apk")));
        ScanDbHelper.refreshCache();
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.avAppList);
        assertEquals(2, list.getAdapter().getCount());

        // nothing selected: cleaning does nothing
        assertFalse(screen.clearAllButton.isEnabled());
        clean(screen);
        settle();
        assertTrue(apk.exists());
        assertEquals(2, list.getAdapter().getCount());

        // the file: deleted from disk and from the list
        shadowOf(list).performItemClick(1);
        assertTrue(screen.clearAllButton.isEnabled());
        clean(screen);
        settle();
        assertFalse(apk.exists());
        assertEquals(1, list.getAdapter().getCount());

        // the installed app: Android is asked to uninstall it, and its removal drops it from the list
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed("com.example.bad", "/data/app/bad/base.apk"));
        shadowOf(list).performItemClick(0);
        clean(screen);
        // The uninstall is started for result, with ACTION_DELETE and a package: URI naming the
        // app.
        Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.bad");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                android.net.Uri.parse("package:com.example.bad")));
        settle();
        assertEquals(0, list.getAdapter().getCount());
        // The removal broadcast also deletes the level-1 row from the store.
        assertEquals(0, App.getDao().countAppInfoByType(1));
    }

    @Test
    public void cleaningGoesOnPastAFileThatIsAlreadyGone() throws Exception {
        AppHost.launch();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File apk = SdkHost.write(dir, "bad.apk", SdkHost.MALICIOUS);
        // The second path names a file that was never written, so cleaning meets a missing file.
        App.getDao().insertAppInfos(Arrays.asList(risk(null, apk.getPath()), risk(null, new File(dir, "gone.apk").getPath())));
        ScanDbHelper.refreshCache();
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.avAppList);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        clean(screen);
        settle();
        assertFalse(apk.exists());
        // Both rows are dropped even though one of the files was already gone.
        assertEquals(0, list.getAdapter().getCount());
    }
}
