/*
 * Empties the app cache directory depth-first while keeping the directory itself.
 */
package com.jaldano.util;

import android.content.Context;

import java.io.File;

/**
 * 旧版的痕迹清理: 删除本应用缓存目录中的文件
 */
public final class CacheCleaner {

    public static void clear(Context context) {
        delete(context.getCacheDir());
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Contents are deleted first because File.delete cannot remove a non-empty
                    // directory.
                    delete(file);
                }
                // The result of each delete is ignored, so clearing is best-effort.
                file.delete();
            }
        }
    }

    private CacheCleaner() {
    }
}
