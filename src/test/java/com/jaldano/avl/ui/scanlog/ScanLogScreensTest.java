package com.jaldano.avl.ui.scanlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cyroza.engine.SdkHost;
import com.jaldano.avl.App;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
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
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static InfoEntity log(String name) {
        InfoEntity log = new InfoEntity();
        log.setName(name);
        log.setScanTime("2026.12.10 12:00:00");
        return log;
    }

    @Test
    public void theLogScreenListsLogsNewestFirstOpensOneAndClearsThemAll() throws Exception {
        AppHost.launch();
        long first = App.getDao().insertScanLog(log("appfinish"));
        App.getDao().insertScanLog(log("Customfinish"));
        GroupEntity item = new GroupEntity();
        item.setRecordId(first);
        item.setPath("/data/app/bad.apk");
        item.setDangerLevel(1);
        item.setVirusName("Trojan/Android.AVLTest.a[prv]");
        App.getDao().insertScanCells(Arrays.asList(item));

        ScanLogActivity screen = Robolectric.buildActivity(ScanLogActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.logListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Customfinish", ((InfoEntity) list.getAdapter().getItem(0)).getName());

        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        ScanlogInfo info = Robolectric.buildActivity(ScanlogInfo.class, open).setup().get();
        settle();
        ListView items = (ListView) info.findViewById(R.id.logInfoLV);
        assertTrue(((String) items.getAdapter().getItem(0)).contains("/data/app/bad.apk"));

        screen.clearAllButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, App.getDao().getScanLogs().size());
    }

    private static android.content.pm.PackageInfo installed(String pkg, String path) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = path;
        return info;
    }

    private static ApkRecord risk(String pkg, String path) {
        ApkRecord r = new ApkRecord();
        r.setPackageName(pkg);
        r.setPath(path);
        r.setDangerLevel(1);
        r.setVirusName("Trojan/Android.AVLTest.a[prv]");
        return r;
    }

    @Test
    public void theResultScreenCleansTheSelectedFileAndAsksToUninstallTheSelectedApp() throws Exception {
        AppHost.launch();
        File apk = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "bad.apk", SdkHost.MALICIOUS);
        App.getDao().insertAppInfos(Arrays.asList(risk(null, apk.getPath()), risk("com.example.bad", "/data/app/bad/base.apk")));
        ScanResultActivity screen = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.avAppList);
        assertEquals(2, list.getAdapter().getCount());

        // nothing selected: cleaning does nothing
        screen.clearAllButton.performClick();
        settle();
        assertTrue(apk.exists());

        // the file: deleted from disk and from the list
        ApkRecord file = (ApkRecord) list.getAdapter().getItem(1);
        screen.resultAdapter.selected.put(file.getId(), file);
        screen.cleanSelected();
        settle();
        assertFalse(apk.exists());
        assertEquals(1, list.getAdapter().getCount());

        // the installed app: Android is asked to uninstall it, and its removal drops it from the list
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed("com.example.bad", "/data/app/bad/base.apk"));
        ApkRecord app = (ApkRecord) list.getAdapter().getItem(0);
        screen.resultAdapter.selected.put(app.getId(), app);
        screen.cleanSelected();
        Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.bad");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                android.net.Uri.parse("package:com.example.bad")));
        settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, App.getDao().countAppInfoByType(1));
    }
}
