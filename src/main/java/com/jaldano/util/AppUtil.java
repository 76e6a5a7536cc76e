/*
 * Static helpers around the platform: a search of running services by class name, this package's
 * version code and name with fallbacks, and setting a notification's color from a resource.
 */
package com.jaldano.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.jaldano.avl.R;

/**
 * 旧版的应用工具: 服务是否在运行、本应用的版本、通知样式
 */
public final class AppUtil {

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the first one whose class name
        // equals className returns true; className must be non-null because equals is called on
        // it.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown version when the package lookup fails.
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Here the fallback is null, so callers must handle it.
            return null;
        }
    }

    public static void setNotificationStyle(Resources res, Notification notification) {
        notification.color = res.getColor(R.color.notification_small_icon_bg);
    }

    private AppUtil() {
    }
}
