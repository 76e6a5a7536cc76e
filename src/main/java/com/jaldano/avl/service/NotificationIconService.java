/*
 * Keeps the service in the foreground behind an ongoing notification saying protection is running.
 * Each start command rebuilds the notification, creating a low-importance channel first on Android
 * O and later. It posts the notification under id 1 and hands the same id to startForeground, and
 * onDestroy cancels that id. Tapping it opens MainActivity.
 */
package com.jaldano.avl.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.ui.MainActivity;

public class NotificationIconService extends Service {

    /**
     * Set in onStartCommand and read in onDestroy, so it is null if the service is destroyed
     * before any start.
     */
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
        stopForeground(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String id = getResources().getString(R.string.notification_id);
        String name = getResources().getString(R.string.notification_name);

        Notification.Builder builder;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists updates it instead of adding another, so
            // repeated start commands keep one channel.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, id)
                    .setContentTitle(getResources().getString(R.string.notification_title))
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentText(getResources().getString(R.string.protecting))
                    .setShowWhen(true).setWhen(System.currentTimeMillis());
        } else {
            builder = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.notification_title))
                    .setContentText(getResources().getString(R.string.protecting))
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setTicker(getResources().getString(R.string.protecting))
                    .setWhen(System.currentTimeMillis());
        }
        // setColor exists only from Lollipop, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(this, R.color.notification_small_icon_bg));
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in its task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        builder.setContentIntent(pendingIntent);

        Notification notify = builder.getNotification();

        // The ongoing and no-clear flags stop swipe and clear-all from removing it.
        notify.flags |= Notification.FLAG_ONGOING_EVENT;
        notify.flags |= Notification.FLAG_NO_CLEAR;

        // A failing notify is only logged, so startForeground still runs.
        try {
            notificationManager.notify(1, notify);
        } catch (RuntimeException e) {
            AppLog.log("icon notification", e);
        }
        // Same id as notify, so one notification serves both, and cancel(1) in onDestroy removes
        // it.
        startForeground(1, notify);
        return START_STICKY;
    }
}
