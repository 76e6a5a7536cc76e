/*
 * Thin wrappers over PackageManager queries that return null or an empty list instead of throwing,
 * so callers only need to check the result. The overloads that take a PackageManager let a caller
 * reuse one manager across many lookups.
 */
package com.cyroza.engine.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PackageUtils {

    public static List<PackageInfo> getInstalledPackages(Context context) {
        try {
            // Flags 0 asks for basic package info only. A RuntimeException is logged and turns
            // into a new empty list.
            return context.getPackageManager().getInstalledPackages(0);
        } catch (RuntimeException e) {
            Logger.error("getInstalledPackages", e);
            return new ArrayList<>();
        }
    }

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
        try {
            // Returns null both when the package isn't installed and on any runtime failure.
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static PackageInfo getPackageArchiveInfo(PackageManager pm, String path, int flags) {
        try {
            // Parses an APK on disk; a runtime failure is mapped to null, the same as an
            // unparsable file.
            return pm.getPackageArchiveInfo(path, flags);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getAppLabel(PackageManager pm, ApplicationInfo info) {
        try {
            CharSequence label = pm.getApplicationLabel(info);
            // Returns null when there is no label or the lookup throws.
            return label == null ? null : label.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            // GET_META_DATA fills ApplicationInfo.metaData. Only NameNotFoundException is caught
            // here, so unlike the other methods, runtime exceptions propagate.
            return context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
