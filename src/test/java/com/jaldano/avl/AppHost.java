package com.jaldano.avl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.jaldano.avl.service.AVLScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of Android under Robolectric: it creates AVLScanService for the app's bindService,
 * launches the manifest's launcher activity, runs the main looper until the start is done and opens
 * the activity that the app started.
 */
public final class AppHost {

    /**
     * Robolectric does not create services for bindService. Registering this instance's binder
     * makes the app's bind connect to it.
     */
    public static void bindScanService() {
        AVLScanService service = Robolectric.setupService(AVLScanService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVLScanService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AVLScanService.class), service.onBind(intent));
    }

    // runs the main looper until the app starts another activity, and opens that one
    public static Activity next(long timeoutMs) throws Exception {
        // timeoutMs is measured in wall-clock time, while idleFor moves only the device clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // the device's clock goes on: delayed messages of the app's own threads come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
                // what the screen asked at its start (the storage permission) is not what a test looks for
                shadowOf(Looper.getMainLooper()).idle();
                // This clears what the new screen started, so the next call to next() sees only
                // later starts.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                return activity;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("no activity started");
    }

    public static Activity launch() throws Exception {
        com.cyroza.engine.SdkHost.newProcess();
        // Activities started by an earlier launch are dropped, so next() opens the one this start
        // asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bindScanService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String launcherClass = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        Robolectric.buildActivity(Class.forName(launcherClass).asSubclass(Activity.class), launcher).setup();
        // The start gets up to 30 s of wall-clock time to open its next activity.
        return next(30000);
    }

    private AppHost() {
    }

}
