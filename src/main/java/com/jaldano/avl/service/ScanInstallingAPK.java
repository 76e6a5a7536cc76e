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

import com.jaldano.util.AppUtil;
import com.jaldano.util.DatabaseHelper;
import com.jaldano.avl.AppInfo;
import com.jaldano.avl.MainActivity;
import com.jaldano.avl.R;
import com.jaldano.avl.db.AppInfoDb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
    public Object            counterLock = new Object();
    public int               activeTasks = 0;

    NotificationManager      notificationManager;
    SharedPreferences        avInfoPrefs, settingPrefs;
    int                      blackCount, grayCount, notificationId;
    BlockingQueue            pendingQueue;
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

        this.executor = Executors.newFixedThreadPool(1);

        avInfoPrefs = getSharedPreferences("avinfos", Context.MODE_WORLD_WRITEABLE);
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
        if (!MainActivity.isActive) {
            System.exit(0);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        packageName = intent.getStringExtra("packageName");

        if (packageName != null && !"".equals(packageName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                pendingQueue.offer(packageName);
            }
            ScanTask task = new ScanTask(this, packageName);

            this.executor.submit(task);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final void stopForegroundCompat() {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        } else {
            notificationManager.cancel(10);
            setForeground(false);
        }
    }

    final int nextNotificationId() {
        notificationId = (int) System.currentTimeMillis();
        return notificationId;
    }

    static void incrementActiveTasks(ScanInstallingAPK service) {
        synchronized (service.counterLock) {
            service.activeTasks++;
        }
    }

    static void showForegroundNotification(ScanInstallingAPK service, String ticker, String text) {
        Notification notification = new Notification(R.drawable.ic_launcher_small, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        notification.setLatestEventInfo(service, "AVL scanning", text, PendingIntent.getActivity(service, 0, new Intent(), 0));
        if (service.mStartForeground != null) {
            service.mStartForegroundArgs[0] = 10;
            service.mStartForegroundArgs[1] = notification;
            try {
                service.mStartForeground.invoke(service, service.mStartForegroundArgs);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        } else {
            service.setForeground(true);
            AppUtil.setNotificationStyle(service.getResources(), notification);
            service.notificationManager.notify(10, notification);
        }
    }

    static void decrementActiveTasks(ScanInstallingAPK service) {
        synchronized (service.counterLock) {
            service.activeTasks--;
        }
    }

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

    public final synchronized void saveScanRecord(int path, String title, String packageName, String type, String apkPath) {
        SharedPreferences jaldanoPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = jaldanoPrefs.edit();
        prefsEditor.putBoolean("IsEmpty", false);
        prefsEditor.commit();
        DatabaseHelper helper = new DatabaseHelper(this);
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
        helper.insertRealTimeEvent("RealTimefinish", apkPath, theTime, isScaned, isBlack, isGray, isDanger, path);
        int i = helper.nextRecordId();
        helper.insertScanResult(i, title, path, packageName, type);
        helper.close();

    }

    public final synchronized void saveAppInfos(AppInfo avInfo) {
        SharedPreferences.Editor editor = avInfoPrefs.edit();

        editor.putInt("count_gray", grayCount);
        editor.putInt("count_black", blackCount);
        editor.putInt("count_danger", blackCount + grayCount);
        editor.commit();
        AppInfoDb appInfo = new AppInfoDb(this);
        appInfo.insert(avInfo);
        appInfo.close();

        String s = "\u951f\u65a4\u62f7\u88c5APP \u951f\u7a96\u8be7\u62f7\u951f\u65a4\u62f7" + grayCount + ":" + blackCount;
        Intent intent = new Intent("com.jaldano.avl.insertapp");

        sendBroadcast(intent);
    }

    public final void showScanNotification(String s) {
        Notification notification = new Notification(R.drawable.ic_launcher_small, s, System.currentTimeMillis());

        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        PendingIntent pt = PendingIntent.getActivity(this, 0, new Intent(), 0);

        notification.setLatestEventInfo(this, "AVL scanning", null, pt);

        AppUtil.setNotificationStyle(this.getResources(), notification);
        this.notificationManager.notify(nextNotificationId(), notification);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

}
