/*
 * Runs the app's startup work inside one RxJava Observable in this order: engine init and version
 * storage, scan-service connection, cache refresh, the optional notification icon service,
 * scheduled log clearing and an automatic update check. The Observable emits no items, so the
 * subscriber sees only completion or an error.
 */
package com.jaldano.avl.engine;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.content.Intent;

import com.jaldano.avl.App;
import com.jaldano.avl.clean.ScanDbHelper;
import com.jaldano.avl.clean.ScanServiceHolder;
import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.service.NotificationIconService;
import com.jaldano.avl.update.AutoUpdateCallback;

import java.util.concurrent.TimeUnit;

/**
 * 任务执行
 */

public final class TaskRunner {

    /**
     * Every step runs in sequence within one subscribe call, so a step that throws skips the steps
     * after it.
     */
    public static SimpleSubscriber startAsync(SimpleSubscriber<Object> subscriber) {
        return ObservableUtils.subscribeTo(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                initData();
                ScanDbHelper.refreshCache();
                startTitleBarService(App.getContext());
                cleanExpiredLogs();
                // 检查更新 
                new AutoUpdateCallback().checkAutoUpdate();
                emitter.onComplete();
            }
        }).delay(0L, TimeUnit.SECONDS), subscriber);
    }

    /**
     * Initialises the engine before its engine and virus database versions are read into
     * AppPreferences, then calls ScanServiceHolder.connectAndWait.
     */
    public static void initData() {
        EngineUpdater.init();
        AppPreferences.getInstance().setEngineVersion(EngineUpdater.getEngineVersion());
        AppPreferences.getInstance().setSigLibVersion(EngineUpdater.getVirusDatabaseVersion());
        ScanServiceHolder.connectAndWait(App.getContext());
    }

    private static void startTitleBarService(Context context) {
        // The icon service starts only when the "title_bar_icon" setting is true, and that setting
        // defaults to false.
        if (SettingPreferences.getInstance().getBoolean("title_bar_icon", false)) {
            context.startService(new Intent(App.getContext(), NotificationIconService.class));
        }
    }

    private static void cleanExpiredLogs() {
        SettingPreferences settings = SettingPreferences.getInstance();
        // clear_log selects the interval: 0 (the default) turns clearing off, 1, 2 and 3 mean 7,
        // 14 and 30 days, and any other value does nothing.
        int autoClearType = settings.getInt("clear_log", 0);
        if (autoClearType != 0) {
            // With the default of 0 the first check always clears, because now minus 0 exceeds
            // every threshold; Math.abs also counts a stored time later than now as elapsed.
            long lastCleanTime = settings.getLong("last_clean_time", 0L);
            long now = System.currentTimeMillis();
            switch (autoClearType) {
                case 1:
                    // 7 days
                    if (Math.abs(now - lastCleanTime) >= 604800000L) {
                        ScanDbHelper.clearScanData();
                        settings.putLong("last_clean_time", now);
                    }
                    break;
                case 2:
                    // 14 days
                    if (Math.abs(now - lastCleanTime) >= 1209600000L) {
                        ScanDbHelper.clearScanData();
                        settings.putLong("last_clean_time", now);
                    }
                    break;
                case 3:
                    // 30 days
                    if (Math.abs(now - lastCleanTime) >= 2592000000L) {
                        ScanDbHelper.clearScanData();
                        settings.putLong("last_clean_time", now);
                    }
                    break;
            }
        }
    }

}
