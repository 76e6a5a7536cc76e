/*
 * Tests how folders picked for a custom scan become the selected_paths result. Ticking a storage
 * in SelectFileActivity and then calling onScan returns the paths through the activity result.
 * FileLoader.normalizePaths and FileList.removeRedundantPaths drop any folder nested inside
 * another picked one. Work that finishes later is waited for by stepping the main looper and
 * sleeping.
 */
package com.jaldano.avl.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.engine.browser.FileLoader;
import com.jaldano.avl.engine.browser.FileSystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectFileActivityTest {

    /**
     * Twenty rounds of 20 ms looper time and a 10 ms sleep, so the list can load.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void aTickedStorageIsReturnedAsTheSelectedPaths() throws Exception {
        AppHost.launch();
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class).setup().get();
        settle();
        ListView list = (ListView) picker.findViewById(R.id.list);
        // The list is measured and laid out by hand at 480 by 2000 so that its first row exists as
        // a child view to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // Calls the scan handler directly with a null view, then waits for the result to be set.
        picker.onScan(null);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // the phone storage "/" stands for the system's roots, /mnt for its mounts
        List<String> selected = shadowOf(picker).getResultIntent().getStringArrayListExtra("selected_paths");
        assertTrue(selected.contains("/system"));
        assertFalse(selected.contains("/") || selected.contains("/mnt"));
    }

    @Test
    public void aFolderInsideAnotherSelectedOneIsDroppedButNotANamesake() throws Exception {
        final List<List<String>> out = new ArrayList<>();
        // The list reaches the subscriber later, so the loop below polls up to 100 rounds until
        // onNext has run.
        FileLoader.normalizePaths(new FileSystemHelper(RuntimeEnvironment.getApplication()),
                new ArrayList<>(Arrays.asList("/sdcard/Down", "/sdcard/Download", "/sdcard/Down/x")),
                new SimpleSubscriber<ArrayList<String>>() {
                    @Override
                    public void onNext(ArrayList<String> paths) {
                        out.add(paths);
                    }
                });
        for (int i = 0; i < 100 && out.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // /sdcard/Down/x lies inside /sdcard/Down and is dropped. /sdcard/Download only shares the
        // text prefix and stays, so nesting is judged by whole path segments.
        assertEquals(Arrays.asList("/sdcard/Down", "/sdcard/Download"), out.get(0));
        // The direct helper gives the same answer for the same input.
        assertEquals(Arrays.asList("/sdcard/Down", "/sdcard/Download"), com.jaldano.avl.FileList.removeRedundantPaths(
                new ArrayList<>(Arrays.asList("/sdcard/Down", "/sdcard/Download", "/sdcard/Down/x"))));
    }
}
