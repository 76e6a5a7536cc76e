package com.jaldano.avl.clean;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.api.ScanListenerAdapter;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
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
    private final List<ScanResult> results = new ArrayList<>();

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(ScanResult result) {
            results.add(result);
        }

        @Override
        public boolean isResultVisible() {
            return true;
        }
    };

    private ScanResult waitForEnd() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (!results.isEmpty() && results.get(results.size() - 1).getStage() >= 3) {
                return results.get(results.size() - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("scan did not end: " + results.size());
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
        assertEquals(1, end.getWarningCount() + end.getDangerCount());
    }
}
