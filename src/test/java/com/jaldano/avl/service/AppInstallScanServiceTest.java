/*
 * Follows a newly installed app from the package-added broadcast to the install scan service. The
 * test then replays that service's scan steps by hand: it scans the APK with the engine's "av"
 * module, then shows the notice and saves the result through private methods reached by
 * reflection. Checks cover the ticker text of the last notification, the saved log and risky-app
 * rows, and the main screen's result button, whose background follows the risk counts. The
 * infected case also removes the package and checks that the removal broadcast clears the row, the
 * black count and the button colour.
 */
package com.jaldano.avl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.model.AppInfo;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.ScanInput;
import com.jaldano.avl.App;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppInstallScanServiceTest {

    private static void settle() throws InterruptedException {
        // Twenty-five rounds of advancing the main looper by 20 ms and sleeping 10 ms, so that
        // saves and their main-thread posts can finish.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void install(String pkg, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // This broadcast is what starts the install scan service, and its package: URI carries the
        // package name.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Idles the looper so the receiver runs before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the service's work after EngineUpdater.scan, which VirusScanner's key check stops: run in its order
    private static void scanBehindTheCheck(String pkg, File apk) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service must carry the installed app's name in its package_name extra.
        assertEquals(pkg, started.getStringExtra("package_name"));
        AppInstallScanService service = Robolectric.setupService(AppInstallScanService.class);
        ScanInput input = new ScanInput();
        input.setFilePath(apk.getPath());
        // Scans the file directly with the module and wraps the raw result in AppInfo, the type
        // the service's methods take.
        AVLAppInfo result = new AppInfo(((ScanControlManager) ModuleRegistry.getModule("av")).scanFile(input));
        // Calls the two private methods in the service's own order: the notice first, then the
        // save.
        Method show = AppInstallScanService.class.getDeclaredMethod("showScanResult", AVLAppInfo.class, String.class);
        show.setAccessible(true);
        show.invoke(service, result, pkg);
        Method save = AppInstallScanService.class.getDeclaredMethod("uploadResult", AVLAppInfo.class);
        save.setAccessible(true);
        save.invoke(service, result);
        settle();
    }

    /**
     * Keeps the last of all posted notifications, whose ticker text states the verdict; if none
     * was posted, last stays null and reading tickerText throws.
     */
    private static String lastNotice() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            last = n;
        }
        return String.valueOf(last.tickerText);
    }

    @Test
    public void anInfectedInstallIsReportedSavedAndItsRemovalClearsTheButton() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        SdkHost.initBehindTheCheck();
        File apk = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "bad.apk", SdkHost.MALICIOUS);
        // Cleared after launch, so the next started service read is the one the install triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        install("com.example.bad", apk);
        scanBehindTheCheck("com.example.bad", apk);

        assertEquals(main.getString(R.string.xxx_is_malicious_app, "com.example.bad"), lastNotice());
        // RealTimefinish is the name the install scan gives its log.
        assertEquals("RealTimefinish", App.getDao().getScanLogs().get(0).getName());
        assertEquals("com.example.bad", App.getDao().getAppInfos().get(0).getPackageName());
        // The black selector shows that the button now reflects a malicious app.
        assertEquals(R.drawable.scan_result_black_selector,
                shadowOf(main.findViewById(R.id.scan_result).getBackground()).getCreatedFromResId());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.bad");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.bad")));
        settle();
        // Removal deletes the app's row and resets the black count, and the button falls back to
        // the normal selector.
        assertEquals(0, App.getDao().getAppInfos().size());
        assertEquals(0, AppPreferences.getInstance().getBlackCount());
        assertEquals(R.drawable.scan_result_normal_selector,
                shadowOf(main.findViewById(R.id.scan_result).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aCleanInstallIsNoticedAsSafeAndSavesACleanLog() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        SdkHost.initBehindTheCheck();
        File apk = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "good.apk", "a clean app\n");
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        install("com.example.good", apk);
        scanBehindTheCheck("com.example.good", apk);

        assertEquals(main.getString(R.string.xxx_is_safe, "com.example.good"), lastNotice());
        // The saved log counts the one clean app as safe, and no risky-app row is kept for it.
        assertEquals(1, App.getDao().getScanLogs().get(0).getSafeCount());
        assertTrue(App.getDao().getAppInfos().isEmpty());
    }
}
