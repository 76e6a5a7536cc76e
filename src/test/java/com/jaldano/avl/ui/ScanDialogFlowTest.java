/*
 * Follows the scan dialog through a folder scan on a launched MainActivity. Sector 1 opens the
 * dialog with a cancel button. A ScanTask that reports to the activity itself then drives the
 * dialog, and once the scan ends the button reads process-immediately. Clicking it must start
 * ScanResultActivity. The scan runs on the engine's "av" module over a picked folder that holds
 * one flagged file.
 */
package com.jaldano.avl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.cyroza.engine.SdkHost;
import com.cyroza.engine.api.FileCollector;
import com.cyroza.engine.api.ScanListenerAdapter;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.clean.ScanTask;
import com.jaldano.avl.service.AVLScanService;
import com.jaldano.avl.ui.scanlog.ScanResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanDialogFlowTest {

    @Test
    public void theScanDialogGoesFromScanningToProcessNowWhichOpensTheResultScreen() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        SdkHost.initBehindTheCheck();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked");
        SdkHost.write(dir, "infected.txt", SdkHost.MALICIOUS);
        List<String> dirs = Arrays.asList(dir.getPath());
        // the menu's first sector opens the dialog; the scan itself runs behind the key check
        main.onSectorSelected(1);
        Button button = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_opt);
        // While the scan is running, the dialog's only button cancels.
        assertEquals(main.getString(R.string.cancel), button.getText().toString());
        // The activity is the callback here, so its dialog is what the results update.
        ScanTask task = new ScanTask(Robolectric.setupService(AVLScanService.class), main, dirs);
        ((ScanControlManager) ModuleRegistry.getModule("av")).startScan(new FileCollector(dirs), new ScanListenerAdapter(task));
        // Up to 200 rounds of 20 ms looper time and a 10 ms sleep, stopping as soon as the label
        // changes.
        for (int i = 0; i < 200 && !button.getText().toString().equals(main.getString(R.string.process_immediately)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(main.getString(R.string.process_immediately), button.getText().toString());
        button.performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName()
                .equals(ScanResultActivity.class.getName()));
    }
}
