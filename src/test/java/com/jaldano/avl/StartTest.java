/*
 * Launches the app through AppHost and checks in one pass that the launcher lands on MainActivity,
 * that the engine version label is filled in and that the data layer is ready.
 */
package com.jaldano.avl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.jaldano.avl.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherStartsTheAppAndReachesTheMainScreen() throws Exception {
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(((TextView) main.findViewById(R.id.engine_version)).getText().toString().startsWith("Engine version"));
        assertTrue(App.getDao() != null);
    }
}
