/*
 * Watches the stock browser's and Chrome's bookmark providers. When a change arrives while alerts
 * are enabled and not paused, it shows a dialog offering to clear browsing traces. Two background
 * threads share the service's fields with the main thread. BrowserWatchTask checks every two
 * seconds whether a browser process runs and re-enables alerts once none does. ChromeWatchTask
 * sets paused while a browser is the top activity. Answering "no" sets enabled to false until that
 * check turns it back on, and the static running flag ends both loops.
 */
package com.jaldano.avl.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.net.Uri;
import android.os.IBinder;

import com.jaldano.avl.App;
import com.jaldano.avl.R;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.jaldano.util.CacheCleaner;
import com.jaldano.avl.ProtectState;

import java.io.File;
import java.util.List;

public class ProtectService extends Service{

    /**
     * These three class names are matched by substring against the top activity's class name in
     * isBrowserTopActivity.
     */
    String                 browserClass       = "com.android.browser.BrowserActivity";
    String                 chromeClass        = "com.google.android.apps.chrome.Main";
    String                 ucBrowserClass     = "com.uc.browser.InnerUCMobile";
    /**
     * browserOpen is recomputed on each check; browserWasOpen stays true from the first time a
     * browser process is seen until a check finds none.
     */
    boolean                browserOpen;
    /**
     * Cleared by the dialog's "no" button and set back by checkBrowserRunning once no browser
     * process is found.
     */
    public boolean         enabled            = true;
    private boolean        browserWasOpen;
    /**
     * Written every two seconds by ChromeWatchTask and read by the bookmark observer on the main
     * thread.
     */
    public boolean         paused             = false;
    String                 cacheDir           = null;
    Thread                 watchThread;
    Thread                 chromeThread;
    ProtectState           protectState;
    /**
     * Static, so the static nested watch tasks read it directly as their loop condition.
     */
    public static boolean  running            = true;
    public final String    tag                = "ProtectService";

    BookmarkObserver       browserObserver, chromeObserver;

    /**
     * Each call builds a new dialog. "Yes" clears browsing traces, and "no" disables alerts until
     * no browser is running.
     */
    public final void showAlert(String body) {

        CommonDialog alertDialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        alertDialog.setText(R.id.dialog_info, body);
        alertDialog.setText(R.id.dialog_title, getString(R.string.alert));
        alertDialog.setText(R.id.dialog_yes, getString(R.string.yes));
        alertDialog.setText(R.id.dialog_no, getString(R.string.no));

        AlertConfirmListener confirmListener = new AlertConfirmListener(this, body, alertDialog);
        alertDialog.setOnClickListener(R.id.dialog_yes, confirmListener);
        AlertCancelListener cancelListener = new AlertCancelListener(this, body, alertDialog);

        alertDialog.setOnClickListener(R.id.dialog_no, cancelListener);

        alertDialog.show();

    }

    // determine if the browser is the current active task
    public final boolean isBrowserTopActivity() {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if (componentInfo.getClassName().contains(browserClass) || componentInfo.getClassName().contains(chromeClass) ||componentInfo.getClassName().contains(ucBrowserClass)) {
            return true;
        }
        return false;
    }

    /**
     * Walks every package of every running process looking for the two browser package names; the
     * UC browser class is not part of this process check.
     */
    public final void checkBrowserRunning() {
        browserOpen = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos) {
            String[] pkgList = runningAppProcessInfo.pkgList;
            for (String packageName : pkgList) {
                if (packageName.equals("com.android.chrome") || packageName.equals("com.android.browser")) {
                    browserOpen = true;
                    browserWasOpen = true;
                }
            }
        }

        String tmp = "start：" + browserOpen;
        if (!browserOpen) {

            if (browserWasOpen) {
                // browser was open,but now was destroied
                App.getDao().getSession().getBlockingNumberDao().deleteAll();
                browserWasOpen = false;

            }
            // With no browser running, alerts are re-enabled and the status text cleared, which
            // undoes an earlier "no" answer.
            enabled = true;
            protectState.status = "";
        }
    }

    public final void clearTrace() {
        CacheCleaner.clear(this);
    }

    /**
     * Setting running here lets a service created again after onDestroy start new watch loops.
     */
    public void onCreate() {
        super.onCreate();
        running = true;
        File mDir = getFilesDir();
        if (mDir != null) {
            cacheDir = mDir.getAbsolutePath() + "/kingsoft";
        }
        protectState = new ProtectState(this);

        File cacheFile = null;

        // Any cached database file left under the app's files directory is deleted each time the
        // service is created.
        if (cacheDir != null) {
            cacheFile = new File(cacheDir + "/libdb.db");
            cacheFile.delete();
        }

        browserObserver = new BookmarkObserver(this, protectState);
        chromeObserver = new BookmarkObserver(this, protectState);
        // Passing true for notifyForDescendants makes a change to any row below the bookmarks URI
        // trigger onChange.
        getContentResolver().registerContentObserver(Uri.parse("content://browser/bookmarks"), true, browserObserver);
        getContentResolver().registerContentObserver(Uri.parse("content://com.android.chrome.browser/bookmarks"), true, chromeObserver);
    }

    public void onDestroy() {
        getContentResolver().unregisterContentObserver(browserObserver);
        getContentResolver().unregisterContentObserver(chromeObserver);
        // The loops see running as false after their current sleep, so they end within about two
        // seconds. The thread fields are dropped so the next onStartCommand builds new threads.
        running = false;
        chromeThread = null;
        watchThread = null;

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {return null;}

    /**
     * Threads are created lazily and started only if not alive, so a repeated start while they run
     * does nothing more. START_REDELIVER_INTENT asks the system to restart the service with the
     * last intent if its process is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            if (watchThread == null) {
                BrowserWatchTask btask = new BrowserWatchTask(this);
                watchThread = new Thread(btask);
            }
            if (!watchThread.isAlive()) {
                watchThread.start();
            }
            if (chromeThread == null) {
                ChromeWatchTask ctask = new ChromeWatchTask(this);
                chromeThread = new Thread(ctask);
            }
            if (!chromeThread.isAlive()) {
                chromeThread.start();
            }
        } else {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * 浏览器书签变化时提示用户
     */
    static class BookmarkObserver extends ContentObserver {
        private final ProtectService service;
        private final ProtectState state;

        BookmarkObserver(ProtectService service, ProtectState state) {
            // The handler on the main looper makes onChange run on the main thread, where the
            // dialog is shown.
            super(new Handler(Looper.getMainLooper()));
            this.service = service;
            this.state = state;
        }

        @Override
        public void onChange(boolean selfChange) {
            // While a browser is in the foreground (paused) or after "no" (not enabled), bookmark
            // changes are ignored.
            if (service.enabled && !service.paused) {
                state.status = service.getString(R.string.bookmark_changed);
                service.showAlert(state.status);
            }
        }
    }

    /**
     * 确认: 清除浏览痕迹
     */
    static class AlertConfirmListener implements View.OnClickListener {
        private final ProtectService service;
        private final CommonDialog dialog;

        AlertConfirmListener(ProtectService service, String body, CommonDialog dialog) {
            this.service = service;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            service.clearTrace();
            dialog.dismiss();
        }
    }

    /**
     * 取消: 浏览器关闭前不再提示
     */
    static class AlertCancelListener implements View.OnClickListener {
        private final ProtectService service;
        private final CommonDialog dialog;

        AlertCancelListener(ProtectService service, String body, CommonDialog dialog) {
            this.service = service;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            service.enabled = false;
            dialog.dismiss();
        }
    }

    /**
     * 每两秒检查浏览器是否仍在运行
     */
    static class BrowserWatchTask implements Runnable {
        private final ProtectService service;

        BrowserWatchTask(ProtectService service) {
            this.service = service;
        }

        @Override
        public void run() {
            while (running) {
                service.checkBrowserRunning();
                try {
                    // Sleeping two seconds between checks sets the polling rate; an interrupt ends
                    // the loop instead of continuing.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * 浏览器在前台时暂停提示, 离开后恢复
     */
    static class ChromeWatchTask implements Runnable {
        private final ProtectService service;

        ChromeWatchTask(ProtectService service) {
            this.service = service;
        }

        @Override
        public void run() {
            while (running) {
                service.paused = service.isBrowserTopActivity();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
