package com.cyroza.engine.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.cyroza.engine.AVLEngine;
import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.UpdateCallbackHandler;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scanner.ScanEngine;
import com.cyroza.server.UpdateServer;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Behind UpdateManager's licence check: what CheckTask and UpdateTask run, against the update server's stand-in
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The content is unique to this file, so its MD5 matches only the signature line that
     * serverFolder writes for the newer library.
     */
    private static final String NEW_FILE = "AVL test file: only the 20261215 library names this file\n";
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Twenty rounds of 20 ms device time and 5 ms real time, about 400 ms of device time. This
     * lets the update threads' posts to the main thread be delivered.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    // the server's folder: the shipped engine, and a newer library whose signature names NEW_FILE
    private File serverFolder(String md5OfNewFile, boolean newerLibrary) throws Exception {
        // All tests share one folder under the cache dir, and each test writes its files again.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        SdkHost.write(folder, "engine.properties", "version=2.0.0 (Build 20261201)\nfile=engine.zip\n");
        // With newerLibrary false, the server offers the version the app already has, so the check
        // finds nothing newer.
        SdkHost.write(folder, "siglib.properties", "version=" + (newerLibrary ? "20261215" : "20261201")
                + "\nfile=siglib.zip\nfile_type=full\n");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "siglib.zip")));
        zip.putNextEntry(new ZipEntry("conf/avllib.conf"));
        zip.write("20261215\n".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("sig/update.sig"));
        // A signature line is an MD5 followed by a virus name. Tests that pass "00" get a line
        // that matches none of their files.
        zip.write((md5OfNewFile + " Trojan/Android.AVLTest.c[prv]\n").getBytes("UTF-8"));
        zip.close();
        return folder;
    }

    private static String md5(File file) {
        return com.cyroza.engine.crypto.Md5Helper.md5File(file);
    }

    private Updater openDialogBehindTheCheck(MainActivity main) throws Exception {
        SdkHost.initBehindTheCheck();
        main.onSectorSelected(3);
        // Updater is read directly because the public path stops at UpdateManager's licence check.
        return ((ScanEngine) ModuleRegistry.getModule("av")).getUpdateManager(null).updater;
    }

    @Test
    public void theCheckShowsTheNewLibraryAndTheUpdateInstallsIt() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        File newFile = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "new.txt", NEW_FILE);
        server = new UpdateServer(8765, serverFolder(md5(newFile), true));
        Updater updater = openDialogBehindTheCheck(main);
        com.jaldano.avl.update.UpdateDialog dialog = dialogOf(main);

        // The dialog goes in the second slot for the check. For the update it goes in the first
        // slot.
        updater.startCheck(new UpdateCallbackHandler(null, dialog));
        settle();
        TextView database = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.database_info);
        assertTrue(database.getText().toString(), database.getText().toString().contains("20261215"));
        // When a newer library exists, the positive button reads "update".
        // withNothingNewerTheDialogSaysSo expects "ok" when nothing is newer.
        assertEquals(main.getString(R.string.update),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positive)).getText().toString());

        // A positive return means the update started. A failed one returns a negative value, as
        // the md5 test shows.
        assertTrue(updater.startUpdate(new MessageProgressListener(new UpdateCallbackHandler(dialog, null))) > 0);
        settle();
        assertEquals("20261215", AVLEngine.getVirusDatabaseVersion());
        assertEquals(main.getString(R.string.sig_lib_ver_xxx, "20261215"),
                ((TextView) main.findViewById(R.id.sig_lib_version)).getText().toString());
        // The new signature is in force: the new file's MD5 now gives the newer library's virus
        // name.
        assertEquals("Trojan/Android.AVLTest.c[prv]",
                ((com.cyroza.engine.scan.ScanControlManager) ModuleRegistry.getModule("av"))
                        .scanFile(input(newFile)).getVirusName());
    }

    @Test
    public void withNothingNewerTheDialogSaysSo() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        server = new UpdateServer(8765, serverFolder("00", false));
        Updater updater = openDialogBehindTheCheck(main);
        updater.startCheck(new UpdateCallbackHandler(null, dialogOf(main)));
        settle();
        assertEquals(main.getString(R.string.ok),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.positive)).getText().toString());
    }

    @Test
    public void aPackageWhoseMd5DiffersFailsAndTheOldLibraryStays() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        File folder = serverFolder("00", true);
        // This overwrites the properties with a file_md5 four characters long, which can never
        // equal a 32-digit MD5, so the downloaded zip is rejected.
        SdkHost.write(folder, "siglib.properties", "version=20261215\nfile=siglib.zip\nfile_type=full\nfile_md5=0123\n");
        server = new UpdateServer(8765, folder);
        Updater updater = openDialogBehindTheCheck(main);
        final int[] end = {0};
        assertTrue(updater.startUpdate(new MessageProgressListener(new UpdateCallbackHandler(new com.cyroza.engine.AVLUpdateCallback() {
            public void updateStart() {
            }

            public void updateProgress(int progress) {
            }

            public void updateEnd(int result) {
                end[0] = result;
            }
        }, null))) < 0);
        settle();
        assertTrue(end[0] < 0);
        // The failed package leaves the shipped library version in place.
        assertEquals("20261201", AVLEngine.getVirusDatabaseVersion());
    }

    /**
     * updateManager is private and stays null until an update is asked for, so it is read by
     * reflection.
     */
    private static Object updateManagerOf(Object avModule) throws Exception {
        java.lang.reflect.Field field = ScanEngine.class.getDeclaredField("updateManager");
        field.setAccessible(true);
        return field.get(avModule);
    }

    @Test
    public void theDailyAutoUpdateRunsOnWifiOnlyWhenSwitchedOn() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        File newFile = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "new.txt", NEW_FILE);
        server = new UpdateServer(8765, serverFolder(md5(newFile), true));
        SdkHost.initBehindTheCheck();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network is connected Wi-Fi, which the automatic update needs.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        Object av = ModuleRegistry.getModule("av");

        // switched off, the start asks for no update
        new com.jaldano.avl.update.AutoUpdateCallback().checkAutoUpdate();
        // null means no UpdateManager was created, so no update was asked for.
        assertNull(updateManagerOf(av));

        // switched on, it asks the SDK, which stops at UpdateManager's licence check; behind it, UpdateTask's work
        com.jaldano.avl.data.SettingPreferences.getInstance().putBoolean("auto_update", true);
        com.jaldano.avl.update.AutoUpdateCallback auto = new com.jaldano.avl.update.AutoUpdateCallback();
        auto.checkAutoUpdate();
        Updater updater = ((UpdateManager) updateManagerOf(av)).updater;
        assertTrue(updater.startUpdate(new MessageProgressListener(new UpdateCallbackHandler(auto, null))) > 0);
        settle();
        assertEquals(main.getString(R.string.sig_lib_ver_xxx, "20261215"),
                ((TextView) main.findViewById(R.id.sig_lib_version)).getText().toString());
        // After the update runs, getNeedUpdate holds today's date string from TimeUtils.
        assertEquals(com.jaldano.avl.util.TimeUtils.getDateString(),
                com.jaldano.avl.data.SettingPreferences.getInstance().getNeedUpdate());
    }

    private static com.cyroza.engine.scan.ScanInput input(File file) {
        com.cyroza.engine.scan.ScanInput input = new com.cyroza.engine.scan.ScanInput();
        input.setFilePath(file.getPath());
        return input;
    }

    /**
     * updateDialog is a private field of MainActivity.
     */
    private static com.jaldano.avl.update.UpdateDialog dialogOf(MainActivity main) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("updateDialog");
        field.setAccessible(true);
        return (com.jaldano.avl.update.UpdateDialog) field.get(main);
    }
}
