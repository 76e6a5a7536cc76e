package com.cyroza.engine.cloud.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.AVLScanListener;
import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.api.ScanListenerAdapter;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.core.SdkConfFile;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudScanTest {
    private static final String CLOUD_NAME = "Trojan/Android.CloudTest.a[prv]";
    /**
     * The APK holds only this manifest, and the cloud list is keyed on its MD5, so changing these
     * bytes changes the key the test server answers to.
     */
    private static final byte[] MANIFEST = "Manifest-Version: 1.0\nCreated-By: cloud test\n".getBytes();

    // behind the check, cloud scanning on in sdk.conf: its availability and the credential, a key this code
    // doesn't hold (the stand-in doesn't ask for it); the Trojan category, or the cloud's Trojan names count white
    private static File folderWithAnApkAndAnInfectedFile() throws Exception {
        SdkHost.initBehindTheCheck();
        SdkConfFile conf = (SdkConfFile) ((ScanControlManager) ModuleRegistry.getModule("av")).getConfig();
        conf.putValue("av.cloudScan.available", "1");
        conf.putValue("av.cloudScan.request.credential", "test");
        conf.putValue("av.engineOption.category", "4");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        SdkHost.write(dir, "infected.txt", SdkHost.MALICIOUS);
        ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(new File(dir, "app.apk")));
        apk.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        apk.write(MANIFEST);
        apk.close();
        return dir;
    }

    private static String mfMd5() throws Exception {
        // %032x pads to 32 hex digits; BigInteger drops leading zero bytes, so a digest starting
        // with zeros would otherwise give a shorter, unmatched key.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(MANIFEST)));
    }

    // what AVLEngine.scanDir does behind VirusScanner's key check; file name -> virus name
    private static Map<String, String> scan(File dir) throws Exception {
        final Map<String, String> names = new TreeMap<>();
        // Set from scanFinished; an array so the listener can write to it.
        final boolean[] finished = {false};
        AVLScanListener listener = new AVLScanListener() {
            public void scanStart() {
            }

            public void scanCount(int total) {
            }

            public void scanSingleIng(String appName, String packageName, String path) {
            }

            public void scanSingleEnd(AVLAppInfo info) {
                // Keyed by bare file name, which is enough for the one flat folder scanned here.
                names.put(new File(info.getPath()).getName(), info.getVirusName());
            }

            public void scanFinished() {
                finished[0] = true;
            }

            public void scanStop() {
            }

            public void onCrash() {
            }
        };
        // a scan refuses to start within 500 ms of the last call, or while the last one is still ending
        ScanControlManager manager = (ScanControlManager) ModuleRegistry.getModule("av");
        // startScan returns nonzero while refusing; each retry advances the main looper past the
        // 500 ms window so the last scan's ending messages can run.
        while (manager.startScan(new FileCollector(Collections.singletonList(dir.getPath())),
                new ScanListenerAdapter(listener)) != 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Thread.sleep(50);
        }
        // At most 1000 rounds, about 10 s of real sleep and 20 s of looper time; if scanFinished
        // never comes, the names collected so far are returned and the assertions fail.
        for (int i = 0; i < 1000 && !finished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return names;
    }

    @Test
    public void anApkThatOnlyTheCloudNamesComesBackWithItsVerdictWhichTheNextScanTakesFromTheCache() throws Exception {
        File dir = folderWithAnApkAndAnInfectedFile();
        Map<String, String> cloudList = new HashMap<>();
        cloudList.put(mfMd5(), CLOUD_NAME);
        // Stopped in finally so a failed assertion still frees the port for the next test.
        CloudServer server = new CloudServer(8767, cloudList);
        try {
            Map<String, String> names = scan(dir);
            assertEquals(CLOUD_NAME, names.get("app.apk"));
            assertEquals("Trojan/Android.AVLTest.a[prv,spr]", names.get("infected.txt"));
            // were the server asked again, it would now call the APK white
            cloudList.clear();
            // newProcess clears ResultCache, so this cached verdict lives only within this test.
            assertEquals(CLOUD_NAME, scan(dir).get("app.apk"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheScanEndsWithTheLocalVerdicts() throws Exception {
        // No server is started, so the cloud request fails; the scan must still finish and report
        // both files.
        Map<String, String> names = scan(folderWithAnApkAndAnInfectedFile());
        assertEquals(2, names.size());
        // The APK is matched by no local signature, so it ends with no name when the cloud gives
        // no answer.
        assertEquals(null, names.get("app.apk"));
        assertEquals("Trojan/Android.AVLTest.a[prv,spr]", names.get("infected.txt"));
    }
}
