package com.jaldano.avl.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;

import com.jaldano.avl.App;
import com.jaldano.avl.engine.AppLog;

/**
 * Package static helper
 */
public final class PackageHelper {
    /**
     * Gets the app name
     *
     * @param packageName The package name
     * @return The app name
     */
    public static String getAppName(Context context, String packageName) {
        String name = "";
        final PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo appInfo;

        // An unknown package logs the error and returns an empty string, not null.
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            AppLog.error("get app name", e);
            return name;
        }

        // Falls back to an empty string if the label is null.
        CharSequence cs = appInfo.loadLabel(packageManager);
        if (cs != null) {
            name = cs.toString();
        }

        return name;
    }

    /**
     * Checks whether we have necessary call permissions
     */
    public static boolean hasCallPermissions() {
        // Both permissions must be granted. One missing permission gives false.
        return hasPermission("android.permission.READ_PHONE_STATE") && hasPermission("android.permission.CALL_PHONE");
    }

    /**
     * Checks whether have a permission
     *
     * @param permission Permission to check
     * @return The check result
     */
    public static boolean hasPermission(final String permission) {
        // Checks against the application context, so the result does not depend on the caller's
        // context.
        return PermissionChecker.checkSelfPermission(App.getContext(), permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the application is installed or not
     *
     * @param packageName the package name
     * @return true or false
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = true;
        final PackageManager packageManager = context.getPackageManager();

        // Any failure, not only a missing package, is reported as not installed.
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Gets the app path
     *
     * @param packageName The package name
     * @return The app path
     */
    public static String getAppPath(Context context, String packageName) {
        String path = "";
        PackageManager manager = context.getPackageManager();
        final ApplicationInfo appInfo;

        // Returns the source directory of the installed package, or an empty string if the lookup
        // fails.
        try {
            appInfo = manager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                path = appInfo.sourceDir;
            }
        } catch (Exception e) {
            AppLog.error("get app path", e);
        }

        return path;
    }
}
