/*
 * Builds and posts the scan notifications, all on one low-importance channel. Progress uses id 3
 * and a builder kept across calls, so each update changes only title and text. The scan summary
 * uses id 4 and showScanning uses id 2. showNotice derives its id from the clock so each notice
 * stands alone. Every post goes through notifySafely, which logs and swallows runtime errors from
 * the notification manager.
 */
package com.jaldano.avl.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.ui.MainActivity;
import com.jaldano.avl.ui.scanlog.ScanResultActivity;

public class ScanNotifier {
    private final Context context;
    private final NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private PendingIntent contentIntent;

    public ScanNotifier(Context context) {
        this.context = context.getApplicationContext();
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel();
    }

    /**
     * Channels exist only from Android O; older versions return here, and the builders there
     * ignore the channel id.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                "scan_notify_id", "scan", NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * synchronized so concurrent posts run one at a time; a RuntimeException from notify is logged
     * instead of reaching the scan callbacks.
     */
    private synchronized void notifySafely(int id, Notification notification) {
        try {
            notificationManager.notify(id, notification);
        } catch (RuntimeException e) {
            AppLog.log("scan notification", e);
        }
    }

    /**
     * Built once and reused; setOnlyAlertOnce keeps repeated progress updates from alerting again
     * while the notification is shown.
     */
    private NotificationCompat.Builder getBuilder() {
        if (builder == null) {
            builder = new NotificationCompat.Builder(context, "scan_notify_id")
                    .setAutoCancel(false)
                    .setSmallIcon(R.mipmap.ic_launcher_foreground)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setTicker(context.getString(R.string.scanning))
                    .setOnlyAlertOnce(true)
                    .setContentIntent(getContentIntent());
            // setColor tints the small icon and is applied from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bg));
            }
        }
        return builder;
    }

    /**
     * Request code 2 reopens MainActivity with CLEAR_TOP; FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent that has the same code.
     */
    private PendingIntent getContentIntent() {
        if (contentIntent == null) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return contentIntent;
    }

    /**
     * Changes the shared builder in place; ScanTask passes the returned Notification to
     * startForeground.
     */
    public Notification showProgress(String title, String summary) {
        Notification notification = getBuilder()
                .setContentTitle(title)
                .setContentText(summary)
                .build();
        notifySafely(3, notification);
        return notification;
    }

    /**
     * ScanTask calls this with id 3 to drop the progress notification before the summary appears.
     */
    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Builds a fresh, auto-cancelling builder so the summary does not inherit the progress title
     * or tap target.
     */
    public void showScanResult(int danger, int warning) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "scan_notify_id")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            b.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bg));
        }
        // total sets the count text; for example, danger 2 and warning 1 give 3 with the plural
        // string, while a total of 1 uses the singular.
        int total = danger + warning;
        Intent target;
        int requestCode;
        if (danger > 0 || warning > 0) {
            target = new Intent(context, ScanResultActivity.class);
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            b.setContentTitle(context.getString(R.string.click_to_view));
            String suffix = total > 1 ? context.getString(R.string.files) : context.getString(R.string.file);
            b.setContentText(String.format(context.getString(R.string.xxx_danger_app), total, suffix));
            b.setTicker(String.format(context.getString(R.string.scan_finish_find_xxx_risk), total, suffix));
            requestCode = 4;
        } else {
            target = new Intent();
            b.setContentTitle(context.getString(R.string.scan_finish));
            b.setContentText(context.getString(R.string.no_danger_app));
            b.setTicker(context.getString(R.string.scan_finish_ok));
            requestCode = 3;
        }
        // Request codes 4 and 3 keep the two outcomes' PendingIntents apart; FLAG_UPDATE_CURRENT
        // reuses and updates any existing one with that code.
        b.setContentIntent(PendingIntent.getActivity(context, requestCode, target, PendingIntent.FLAG_UPDATE_CURRENT));
        notifySafely(4, b.build());
    }

    /**
     * Each notice opens ScanResultActivity through request code 5.
     */
    public void showNotice(String ticker) {
        Intent target = new Intent(context, ScanResultActivity.class);
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 5, target, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "scan_notify_id")
                .setAutoCancel(true)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.click_to_view))
                .setContentText(ticker)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            b.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bg));
        }
        // The id is the current time in milliseconds cast to int, which keeps the low 32 bits, so
        // successive notices rarely replace each other.
        notifySafely((int) System.currentTimeMillis(), b.build());
    }

    /**
     * Posts under id 2, with a tap intent on request code 1, apart from the progress
     * notification's id 3.
     */
    public Notification showScanning(String ticker, String message) {
        PendingIntent pi = PendingIntent.getActivity(context, 1, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "scan_notify_id")
                .setAutoCancel(false)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.avl_scanning))
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            b.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bg));
        }
        Notification notification = b.build();
        notifySafely(2, notification);
        return notification;
    }
}
