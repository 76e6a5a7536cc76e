/*
 * Scans newly installed apps one at a time; each start with a non-empty "packageName" extra queues
 * a ScanTask on a single-thread executor. The task finds the app's path and label, shows a
 * foreground notification, and scans the APK with AVLEngine. It saves a scan-log record, and for a
 * flagged app it also raises the black or gray count, stores a risk item, broadcasts a change and
 * posts a notification. A counter guarded by counterLock and a queue of pending names decide when
 * the service stops. After each task it waits up to ten seconds for more work. On destroy, the
 * process exits if MainActivity is not active.
 */
package com.jaldano.avl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.AVLEngine;
import com.jaldano.avl.App;
import com.jaldano.avl.clean.ScanDbHelper;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.util.AppUtil;
import com.jaldano.avl.MainActivity;
import com.jaldano.avl.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

//扫描服务
//参数 packageName
public class ScanInstallingAPK extends Service {

    public static ArrayList scanResults = new ArrayList();
    private ExecutorService  executor;
    /**
     * Guards activeTasks, which onStartCommand raises on the main thread and ScanTask lowers on
     * the executor thread.
     */
    public Object            counterLock = new Object();
    public int               activeTasks = 0;

    NotificationManager      notificationManager;
    SharedPreferences        avInfoPrefs, settingPrefs;
    int                      blackCount, grayCount, notificationId;
    /**
     * Holds one entry per submitted task that has not started yet; it is created only from
     * Gingerbread on.
     */
    BlockingQueue            pendingQueue;
    /**
     * These signatures locate startForeground(int, Notification) and stopForeground(boolean) by
     * reflection; if the lookup fails, the direct calls are used instead.
     */
    private static final Class[] mStartForegroundSignature        = new Class[] { int.class, Notification.class };
    private static final Class[] mStopForegroundSignature         = new Class[] { boolean.class };
    Method                       mStartForeground;
    private Method               mStopForeground;
    Object[]                     mStartForegroundArgs             = new Object[2];
    private Object[]             mStopForegroundArgs              = new Object[1];

    private String         packageName;

    @Override public void onCreate() {
        super.onCreate();

        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
        }

        // A single worker thread makes scans run one at a time in submission order.
        this.executor = Executors.newFixedThreadPool(1);

        avInfoPrefs = getSharedPreferences("avinfos", Context.MODE_PRIVATE);
        settingPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        activeTasks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            pendingQueue = new LinkedBlockingDeque();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        stopForegroundCompat();
        executor.shutdown();
        // Exiting ends the process whenever no MainActivity is showing, which also discards static
        // state such as scanResults.
        if (!MainActivity.isActive) {
            System.exit(0);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        packageName = intent.getStringExtra("packageName");

        // Null or empty package names are not scanned.
        if (packageName != null && !"".equals(packageName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // The name is offered before the task is submitted so a finishing task's idle wait
                // sees new work coming.
                pendingQueue.offer(packageName);
            }
            ScanTask task = new ScanTask(this, packageName);
            // The counter is raised before submit, so it cannot read zero while this task waits in
            // the executor.
            incrementActiveTasks(this);

            this.executor.submit(task);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final void stopForegroundCompat() {
        if (mStopForeground != null) {
            // Passing true also removes the foreground notification.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        } else {
            // In the fallback the notification with id 10, the id used by
            // showForegroundNotification, is cancelled before leaving the foreground.
            notificationManager.cancel(10);
            stopForeground(true);
        }
    }

    /**
     * Uses the current time in milliseconds cast to int, so notifications posted in different
     * milliseconds get different ids and pile up instead of replacing each other.
     */
    final int nextNotificationId() {
        notificationId = (int) System.currentTimeMillis();
        return notificationId;
    }

    static void incrementActiveTasks(ScanInstallingAPK service) {
        synchronized (service.counterLock) {
            service.activeTasks++;
        }
    }

    /**
     * Always uses id 10, so each new scan replaces the previous foreground notification instead of
     * adding one.
     */
    static void showForegroundNotification(ScanInstallingAPK service, String ticker, String text) {
        Notification notification = new Notification(R.drawable.ic_launcher_small, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notification.contentIntent = PendingIntent.getActivity(service, 0, new Intent(), 0);
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, "AVL scanning");
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        if (service.mStartForeground != null) {
            service.mStartForegroundArgs[0] = 10;
            service.mStartForegroundArgs[1] = notification;
            try {
                service.mStartForeground.invoke(service, service.mStartForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        } else {
            service.startForeground(10, notification);
            AppUtil.setNotificationStyle(service.getResources(), notification);
            service.notificationManager.notify(10, notification);
        }
    }

    static void decrementActiveTasks(ScanInstallingAPK service) {
        synchronized (service.counterLock) {
            service.activeTasks--;
        }
    }

    /**
     * Runs on the executor thread after each task. Example: A's scan ends and the queue is empty,
     * so poll blocks. B is offered 3 s later, poll returns it and nothing stops; B then runs, its
     * own poll finds the queue empty, and after B's 10 s wait times out with the counter at 0 the
     * service stops. Below Gingerbread it stops as soon as the counter is zero.
     */
    static void stopSelfIfIdle(ScanInstallingAPK service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // wait up to 10 seconds for another package before stopping
                if (service.pendingQueue.isEmpty() && service.pendingQueue.poll(10000L, TimeUnit.MILLISECONDS) == null) {
                    synchronized (service.counterLock) {
                        if (service.activeTasks == 0) {
                            service.stopSelf();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            synchronized (service.counterLock) {
                if (service.activeTasks == 0) {
                    service.stopSelf();
                }
            }
        }
    }

    /**
     * Writes one scan-log row and one linked result row, and marks the "IsEmpty" setting false.
     * Path codes: 0 gives warning 1 and risk 1; 1 or 2 give danger 1 and risk 2; any other code
     * counts as safe with risk 0. Example: path 1 gives safe 1-0-1-0 = 0, danger 1, warning 0,
     * risk 2.
     */
    public final synchronized void saveScanRecord(int path, String title, String packageName, String type, String apkPath) {
        SharedPreferences jaldanoPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = jaldanoPrefs.edit();
        prefsEditor.putBoolean("IsEmpty", false);
        prefsEditor.commit();
        InfoEntity record = new InfoEntity();
        Date date = new Date();
        String theTime = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(date);
        int isScaned = 1;
        int isBlack = 0;
        int isDanger = 0;
        int isGray = 0;
        switch (path) {
            case 0:
                isScaned = 1;
                isBlack = 1;
                isDanger = 0;
                isGray = 0;
                break;
            case 1:
                isScaned = 1;
                isBlack = 0;
                isDanger = 0;
                isGray = 1;
                break;
            case 2:
                isScaned = 1;
                isBlack = 0;
                isDanger = 1;
                isGray = 0;
                break;
        }
        record.setName("RealTimefinish");
        record.setScanTime(theTime);
        record.setTotalCount(isScaned);
        record.setSafeCount(isScaned - isBlack - isGray - isDanger);
        record.setDangerCount(isGray + isDanger);
        record.setWarningCount(isBlack);
        record.setRiskLevel(isBlack == 1 ? 1 : isGray + isDanger > 0 ? 2 : 0);
        long i = App.getDao().insertScanLog(record);
        GroupEntity item = new GroupEntity();
        // The result row is tied to the log row by the id that insertScanLog returned.
        item.setRecordId(i);
        item.setPath(apkPath);
        item.setDangerLevel(record.getRiskLevel());
        item.setVirusName(title);
        App.getDao().insertScanCells(Collections.singletonList(item));

    }

    /**
     * Copies the service's running black and gray counts into AppPreferences, stores the risk item
     * and broadcasts "com.jaldano.avl.APP_INSTALL_REMOVE" so listeners can refresh.
     */
    public final synchronized void saveAppInfos(ApkRecord avInfo) {
        AppPreferences.getInstance().setGrayCount(grayCount);
        AppPreferences.getInstance().setBlackCount(blackCount);
        App.getDao().insertAppInfos(Collections.singletonList(avInfo));

        String s = "\u951f\u65a4\u62f7\u88c5APP \u951f\u7a96\u8be7\u62f7\u951f\u65a4\u62f7" + grayCount + ":" + blackCount;
        Intent intent = new Intent("com.jaldano.avl.APP_INSTALL_REMOVE");

        sendBroadcast(intent);
    }

    /**
     * The text is used only as the ticker. Each call gets a new id, so one notification stays per
     * flagged app.
     */
    public final void showScanNotification(String s) {
        Notification notification = new Notification(R.drawable.ic_launcher_small, s, System.currentTimeMillis());

        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(), 0);

        notification.contentIntent = pt;
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, "AVL scanning");

        AppUtil.setNotificationStyle(this.getResources(), notification);
        this.notificationManager.notify(nextNotificationId(), notification);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 扫描一个新安装的应用 (AVLEngine), 记下结果与风险应用, 然后在空闲时结束服务
     */
    static class ScanTask implements Runnable {
        private final ScanInstallingAPK service;
        private final String packageName;

        ScanTask(ScanInstallingAPK service, String packageName) {
            this.service = service;
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Removes one pending entry so the queue counts only tasks not yet started; which name
            // comes off does not matter.
            service.pendingQueue.poll();
            String apkPath = PackageHelper.getAppPath(service, packageName);
            String name = PackageHelper.getAppName(service, packageName);
            showForegroundNotification(service, name, name);
            AVLAppInfo info = AVLEngine.scan(service, apkPath);
            // A null scan result is treated as level 0, and then the virus name is never read.
            int level = info == null ? 0 : info.getDangerLevel();
            // 记录的等级: 0 恶意, 1 风险, 其余为安全
            service.saveScanRecord(level == 1 ? 0 : level == 2 ? 1 : 3, level == 0 ? null : info.getVirusName(),
                    packageName, "app", apkPath);
            if (level != 0) {
                // Level 1 is counted as black and any other nonzero level as gray.
                if (level == 1) {
                    service.blackCount++;
                } else {
                    service.grayCount++;
                }
                service.saveAppInfos(ScanDbHelper.toRiskItem(info));
                service.showScanNotification(name + ": " + info.getVirusName());
            }
            // The counter is lowered before the idle check so that check sees this task as
            // finished.
            decrementActiveTasks(service);
            stopSelfIfIdle(service);
        }
    }
}
