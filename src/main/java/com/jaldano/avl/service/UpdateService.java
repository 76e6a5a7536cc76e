/*
 * Downloads the app's update package with a progress bar in a notification, then opens the system
 * installer for it, or removes the notification on failure. onStartCommand builds the
 * notification, creates UpdateHandler on the calling thread's looper and starts DownloadRunnable
 * on a new thread. The worker sends progress messages (what 1) from downloadFile and then one
 * result (3 success, 4 error) that the handler acts on. The intent's version name names the saved
 * file, and its "netType" extra chooses whether to connect through a fixed HTTP proxy.
 */
package com.jaldano.avl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.net.Uri;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.jaldano.avl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class UpdateService extends Service {
    private File          tempFile = null;
    private boolean       cancelled = false;
    private final int        stateStart = 1;
    RemoteViews           remoteViews;
    Notification          notification;
    NotificationManager   notificationManager;
    /**
     * The same id is used to post, refresh and cancel the download notification.
     */
    int notificationId = 1234;
    private final int        stateProgress = 2, stateDone = 3, stateError = 4;
    String                versionName   = null;
    File                  apkFile = null;
    UpdateHandler         handler ;
    private int           netType    = 0;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The base onStartCommand calls onStart, so this runs after onStartCommand with the same
     * intent and reads the same extra again.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        versionName = intent.getStringExtra("VersionName");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart after the process was killed, stops the service
        // instead of downloading.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        versionName = intent.getStringExtra("VersionName");
        netType = intent.getIntExtra("netType", 0);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        notification.tickerText = getResources().getString(R.string.avlUp);
        notification.when = System.currentTimeMillis();
        notification.defaults = Notification.DEFAULT_LIGHTS;
        remoteViews = new RemoteViews(getPackageName(), R.layout.update);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        notification.contentIntent = contentIntent;
        notification.contentView = remoteViews;
        notificationManager.notify(notificationId, notification);

        // onStartCommand runs on the main thread, so the handler and its notification updates run
        // on the main looper.
        handler = new UpdateHandler(this, Looper.myLooper(), this);
        Runnable runnable = new DownloadRunnable(this);
        new Thread(runnable).start();
        // The base implementation returns a sticky result, which is why a restart can arrive with
        // the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the number of bytes written, or 0 after any exception including a 404, so callers
     * treat 0 as failure; an empty body also returns 0.
     */
    public final long downloadFile(String url, File file) {
        long size = 0;
        HttpURLConnection httpUrl = null;
        InputStream iis = null;
        FileOutputStream out = null;

        try {
            URL urlClient = new URL(url);

            // A netType of 2 routes the request through the fixed HTTP proxy; every other value
            // connects directly.
            if (netType == 2) {
                InetSocketAddress proxyAddress = new InetSocketAddress("10.0.0.172", 80);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
                httpUrl = (HttpURLConnection) urlClient.openConnection(proxy);
            } else {
                httpUrl = (HttpURLConnection) urlClient.openConnection();
            }

            httpUrl.setRequestProperty("User-Agent", "PacificHttpClient");
            // Connecting may take up to 10 s, and each read may block up to 20 s before failing.
            httpUrl.setConnectTimeout(10000);
            httpUrl.setReadTimeout(20000);
            // A length of -1 (unknown) or 0 keeps progress at 0 for the whole download.
            int length = httpUrl.getContentLength();

            int responseCode = httpUrl.getResponseCode();
            if (responseCode == 404) {
                throw new Exception("conection net 404\ufffd\ufffd");
            }
            iis = httpUrl.getInputStream();
            out = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int len = 0;
            int temp = 0;
            int progress = 0;
            while ((len = iis.read(buffer)) != -1) {
                out.write(buffer, 0, len);

                size += len;
                // Example: with a length of 200000 bytes, after 60000 bytes progress is 60000 *
                // 100 / 200000 = 30.
                progress = length > 0 ? (int) (size * 100 / length) : 0;

                // temp climbs by exactly 5 per message, at most once per read of up to 1024 bytes.
                // Example: the first read sends 5; progress 11 exceeds 5 + 5 and sends 10. The bar
                // can therefore trail the real percentage.
                if (temp == 0 || (progress - 5 > temp)) {
                    //message 用法 可以看做：消息机制的一个类，承载传递的消息数据，Handler处理该消息并且dispatchMessage到相应的handlerMessage方法里面处理
                    temp += 5;
                    Message message = handler.obtainMessage();
                    message.what = 1;
                    message.arg1 = temp;

                    handler.sendMessage(message);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the size is reset to 0 so the caller reports an error; bytes already
            // written stay in the file.
            size = 0;
        } finally {
            if (httpUrl != null) {
                httpUrl.disconnect();
            }

            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException e) {
                    // A close failure is rethrown unchecked, so it leaves downloadFile instead of
                    // returning a size.
                    throw UpdateService.<RuntimeException>sneakyThrow(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw UpdateService.<RuntimeException>sneakyThrow(e);
                }
            }
        }

        return size;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * 下载进度显示在通知里; 完成后安装新版本, 出错时关闭通知
     */
    static class UpdateHandler extends Handler {
        private final UpdateService service;

        UpdateHandler(UpdateService service, Looper looper, UpdateService owner) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // RemoteViews changes show only when the notification is posted again under
                    // the same id, which the next line does.
                    service.remoteViews.setProgressBar(R.id.update_progress, 100, msg.arg1, false);
                    service.notificationManager.notify(service.notificationId, service.notification);
                    break;
                case 3:
                    service.notificationManager.cancel(service.notificationId);
                    // The installer is opened with the APK MIME type on the downloaded file;
                    // NEW_TASK is required to start an activity from a service context.
                    service.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(service.apkFile), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    service.stopSelf();
                    break;
                case 4:
                    service.notificationManager.cancel(service.notificationId);
                    service.stopSelf();
                    break;
            }
        }
    }

    /**
     * 下载新版本的安装包. 旧版的应用升级服务器不在这份代码里: 没有下载地址时即为下载出错
     */
    static class DownloadRunnable implements Runnable {
        private final UpdateService service;

        DownloadRunnable(UpdateService service) {
            this.service = service;
        }

        @Override
        public void run() {
            // An empty update URL skips the download and gives size 0, which the last line turns
            // into the error message.
            String url = service.getString(R.string.app_update_url);
            // The file goes in the app-specific external files directory as "avl_" plus the
            // version name plus ".apk"; a null version name becomes the text "null".
            service.apkFile = new File(service.getExternalFilesDir(null), "avl_" + service.versionName + ".apk");
            long size = url.isEmpty() ? 0 : service.downloadFile(url, service.apkFile);
            service.handler.sendEmptyMessage(size > 0 ? 3 : 4);
        }
    }
}
