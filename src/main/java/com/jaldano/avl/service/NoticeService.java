/*
 * Posts a persistent "protecting" notification that opens MainActivity, and removes it when the
 * service is destroyed. Each start rebuilds and reposts it under id 0, so it replaces the earlier
 * one instead of adding another.
 */
package com.jaldano.avl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jaldano.avl.MainActivity;
import com.jaldano.avl.R;

/**
 * 显示常驻的防护通知
 */
public class NoticeService extends Service{
    private NotificationManager notificationManager;
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        final Notification notification = new Notification(R.drawable.ic_launcher_small, getResources().getString(R.string.protecting), System.currentTimeMillis());
        // ONGOING and NO_CLEAR keep the user from swiping it away, so it goes only through
        // cancel(0) in onDestroy.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity by clearing activities above it in the task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0, so each
        // repost carries a fresh one.
        notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, "AVL");
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, getResources().getString(R.string.protecting));

        notificationManager.notify(0, notification);

        return super.onStartCommand(intent, flags, startId);
    }
}
