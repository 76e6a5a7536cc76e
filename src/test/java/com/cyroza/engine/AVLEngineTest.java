/*
 * Robolectric tests that drive the SDK through SdkHost helpers. They cover a real init that
 * unpacks the bundled data and then fails the key check, and a state set up behind that check.
 * They also scan a matching file and a clean one through the registered "av" manager, and call the
 * public scan while the key is not valid.
 */
package com.cyroza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scanner.description.VirusDescLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AVLEngineTest {

    @Test
    public void initUnpacksTheDataAndStopsAtTheTokenCheck() throws Exception {
        SdkHost.newProcess();
        // init is expected to fail with -1; the log search below confirms it failed at the token
        // step rather than earlier.
        assertEquals(-1, AVLEngine.init(RuntimeEnvironment.getApplication()));
        boolean stoppedAtToken = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            stoppedAtToken |= item.msg.contains("code:1005");
        }
        assertTrue(stoppedAtToken);
        // The data files must exist even though init failed, which shows unpacking happens before
        // the check.
        File root = RuntimeEnvironment.getApplication().getDir("avlsdk", 0);
        assertTrue(new File(root, "sdk_conf/sdk.conf").exists());
        assertTrue(new File(root, "av/avl/sig/avl.sig").exists());
    }

    @Test
    public void behindTheCheckTheAvModuleIsRegisteredWithTheShippedVersions() throws Exception {
        SdkHost.initBehindTheCheck();
        assertNotNull(ModuleRegistry.getModule("av"));
        // Non-null versions show that doInitModule set the static scanner.
        assertEquals("2.0.0 (Build 20261201)", AVLEngine.getEngineVersion());
        assertEquals("20261201", AVLEngine.getVirusDatabaseVersion());
    }

    @Test
    public void scanFileNamesAFileThatASignatureMatchesAndNotACleanOne() throws Exception {
        SdkHost.initBehindTheCheck();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        ScanControlManager manager = (ScanControlManager) ModuleRegistry.getModule("av");
        ScanInput infected = new ScanInput();
        infected.setFilePath(SdkHost.write(dir, "infected.txt", SdkHost.MALICIOUS).getPath());
        ScanResult result = manager.scanFile(infected);
        assertEquals("Trojan/Android.AVLTest.a[prv,spr]", result.getVirusName());
        ScanInput clean = new ScanInput();
        clean.setFilePath(SdkHost.write(dir, "clean.txt", "nothing to see\n").getPath());
        // A clean file yields a result with no virus name, not a null result.
        assertNull(manager.scanFile(clean).getVirusName());

        // an empty description file reads as no description
        final VirusDescLoader descriptions = VirusDescLoader.getInstance(manager);
        // Writes an empty description file for this virus under the "en" language folder.
        SdkHost.write(new File(manager.getPath("kw"), "en/Trojan"), "Android.AVLTest.a", "");
        Thread reader = new Thread(() -> descriptions.getDescription("Trojan/Android.AVLTest.a[prv,spr]"));
        reader.setDaemon(true);
        reader.start();
        // The reader runs as a daemon with a five-second join, so a hang in getDescription fails
        // the assertion instead of blocking the test run.
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    public void theFacadeRefusesToScanWhileTheKeyIsNotValid() throws Exception {
        SdkHost.initBehindTheCheck();
        File file = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "infected.txt", SdkHost.MALICIOUS);
        // The same kind of file matches a signature when scanned through the manager directly, yet
        // the public facade returns null here.
        assertNull(AVLEngine.scan(RuntimeEnvironment.getApplication(), file.getPath()));
    }
}
