package com.jaldano.avl;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program under Robolectric, its host, and prints what the main screen shows:
 * mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Robolectric's Log output goes to stdout, so the app's log lines appear next to the
        // printed screen.
        ShadowLog.stream = System.out;
        Activity main = AppHost.launch();
        System.out.println("== " + main.getClass().getSimpleName());
        print(main, R.id.engine_version);
        print(main, R.id.sig_lib_version);
        // This prints the drawable object itself, not a resource name.
        System.out.println("result button: " + main.findViewById(R.id.scan_result).getBackground());
    }

    static void print(Activity activity, int id) {
        System.out.println(((TextView) activity.findViewById(id)).getText());
    }
}
