/*
 * Static helpers for paths and storage locations. One reduces a path to its file name, one asks
 * the StorageManager reflectively for its volume paths, and one returns the primary external
 * storage path only while that storage is mounted.
 */
package com.jaldano.avl.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.jaldano.avl.engine.AppLog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Storage static helper
 */
public final class StorageHelper {

    /**
     * Gets the file name
     *
     * @param path The file path
     * @return The file name
     */
    public static String getFileName(final String path) {
        // A null or empty path yields an empty string; otherwise the last path segment is
        // returned, e.g. "/sdcard/a/b.apk" gives "b.apk".
        return TextUtils.isEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * 遍历获取储存路径
     */
    public static List<String> getVolumePaths(Context context) {
        List<String> storages = new ArrayList<>();
        try {
            StorageManager sManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is looked up by name at runtime; if it is absent, the
            // NoSuchMethodException is logged and the empty list is returned.
            Method getVolumePathsMethod = sManager.getClass().getMethod("getVolumePaths");
            String[] paths = null;
            if (getVolumePathsMethod != null) {
                paths = (String[]) getVolumePathsMethod.invoke(sManager);
            }
            if (paths != null) {
                // Paths keep the order the StorageManager reports them in; a null result leaves
                // the list empty.
                storages.addAll(Arrays.asList(paths));
            }
        } catch (NoSuchMethodException e) {
            AppLog.error("no method", e);
        } catch (IllegalAccessException e) {
            AppLog.error("illegal access", e);
        } catch (IllegalArgumentException e) {
            AppLog.error("illegal arg", e);
        } catch (InvocationTargetException e) {
            AppLog.error("invocation target", e);
        }
        return storages;
    }

    /**
     * Checks the external storage whether was mounted or not
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Gets the external storage path
     *
     * @return The external storage path
     */
    public static String getExternalStoragePath() {
        File externalStorageDirectory;
        // Mount state is checked before the directory is read; null comes back when storage is
        // unmounted or the directory is null.
        return (isExternalStorageMounted()
                && (externalStorageDirectory = Environment.getExternalStorageDirectory(
        )) != null)
                ? externalStorageDirectory.getPath()
                : null;
    }
}
