package com.cyroza.engine.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.source.CompositeSource;
import com.cyroza.engine.scan.source.ScanListener;
import com.cyroza.engine.security.AVLA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScanControlManagerTest {

    /**
     * The cast assumes the "av" module is registered, which SdkHost.initBehindTheCheck does before
     * any scan in this class.
     */
    private static ScanResult scan(File file) {
        ScanInput input = new ScanInput();
        input.setFilePath(file.getPath());
        return ((ScanControlManager) ModuleRegistry.getModule("av")).scanFile(input);
    }

    @Test
    public void aSecondScanOfAnUnchangedFileTakesItsVerdictFromTheCache() throws Exception {
        SdkHost.initBehindTheCheck();
        File file = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "infected.txt", SdkHost.MALICIOUS);
        assertEquals("Trojan/Android.AVLTest.a[prv,spr]", scan(file).getVirusName());
        // The cache is read through the app's content provider and keyed by the exact path string
        // the scan was given.
        Cursor cached = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.jaldano.avl.AVLprovider/scan_cache"), null, "path = ?",
                new String[]{file.getPath()}, null);
        assertTrue(cached.moveToFirst());
        assertEquals("Trojan/Android.AVLTest.a[prv,spr]", cached.getString(cached.getColumnIndex("virus_name")));
        cached.close();

        // the engine loses its signatures: only the cache still knows the file
        File root = RuntimeEnvironment.getApplication().getDir("avlsdk", 0);
        // delete() must succeed. Otherwise the second scan could still match from the signature
        // file and would prove nothing about the cache.
        assertTrue(new File(root, "av/avl/sig/avl.sig").delete());
        // This reloads the engine from the folder without its signature file, so the next verdict
        // can only come from the cache.
        AVLA.getInstance().setAVLSdkPathWithoutLib(new File(root, "av").getPath(), null, null, 35);
        assertEquals("Trojan/Android.AVLTest.a[prv,spr]", scan(file).getVirusName());
    }

    @Test
    public void aStopFromTheListenerEndsAScanOfSeveralSources() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        final List<String> seen = new ArrayList<>();
        final boolean[] finished = {false};
        new CompositeSource(Arrays.asList(new FileCollector(Arrays.asList(SdkHost.write(dir, "a.txt", "a").getPath())),
                new FileCollector(Arrays.asList(SdkHost.write(dir, "b.txt", "b").getPath())))).scan(new ScanListener() {
            @Override
            public boolean onItem(ScanInput item) {
                seen.add(item.getFilePath());
                // Returning false asks the source to stop. So only the first collector's item is
                // seen, and the second collector never runs.
                return false;
            }

            @Override
            public void addCount(int count) {
            }

            @Override
            public void start() {
            }

            @Override
            public void finish(int i) {
                finished[0] = true;
            }
        });
        assertEquals(1, seen.size());
        // A stop from the listener ends the scan without calling finish.
        assertFalse(finished[0]);
    }
}
