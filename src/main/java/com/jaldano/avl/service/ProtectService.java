package com.jaldano.avl.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Browser;

import com.jaldano.util.CacheCleaner;
import com.jaldano.avl.ProtectState;
import com.jaldano.avl.db.BlockedNumberDb;
import com.jaldano.view.AlertDialogView;

import java.io.File;
import java.util.List;

public class ProtectService extends Service{

    String                 browserClass       = "com.android.browser.BrowserActivity";
    String                 chromeClass        = "com.google.android.apps.chrome.Main";
    String                 ucBrowserClass     = "com.uc.browser.InnerUCMobile";
    boolean                browserOpen;
    public boolean         enabled            = true;
    private boolean        browserWasOpen;
    public boolean         paused             = false;
    String                 cacheDir           = null;
    Thread                 watchThread;
    Thread                 chromeThread;
    ProtectState           protectState;
    public static boolean  running            = true;
    public final String    tag                = "ProtectService";

    BookmarkObserver       browserObserver, chromeObserver;

    public final void showAlert(String body) {

        AlertDialogView alertDialog = new AlertDialogView(this);
        alertDialog.setMessage(body);
        alertDialog.initTitle();
        alertDialog.initButtons();
        alertDialog.initIcon();
        alertDialog.setDefaults();

        AlertConfirmListener confirmListener = new AlertConfirmListener(this, body, alertDialog);
        alertDialog.setConfirmListener(confirmListener);
        AlertCancelListener cancelListener = new AlertCancelListener(this, body, alertDialog);

        alertDialog.setCancelListener(cancelListener);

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
                BlockedNumberDb blockDb = new BlockedNumberDb(this);
                blockDb.clear();
                browserWasOpen = false;

            }
            enabled = true;
            protectState.status = "";
        }
    }

    public final void clearTrace() {
        CacheCleaner.clear(this);
    }

    public void onCreate() {
        super.onCreate();
        running = true;
        File mDir = getFilesDir();
        if (mDir != null) {
            cacheDir = mDir.getAbsolutePath() + "/kingsoft";
        }
        protectState = new ProtectState(this);

        File cacheFile = null;

        if (cacheDir != null) {
            cacheFile = new File(cacheDir + "/libdb.db");
            cacheFile.delete();
        }

        browserObserver = new BookmarkObserver(this, protectState);
        chromeObserver = new BookmarkObserver(this, protectState);
        getContentResolver().registerContentObserver(Browser.BOOKMARKS_URI, true, browserObserver);
        getContentResolver().registerContentObserver(Uri.parse("content://com.android.chrome.browser/bookmarks"), true, chromeObserver);
    }

    public void onDestroy() {
        getContentResolver().unregisterContentObserver(browserObserver);
        getContentResolver().unregisterContentObserver(chromeObserver);
        running = false;
        chromeThread = null;
        watchThread = null;

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {return null;}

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

}
