/*
 * Builds the file browser's listings and path checks from the sdcard path and volume paths read
 * once in the constructor. listPath returns pseudo-root entries for a null path, only whitelisted
 * entries for "/" and "/mnt", and a full listing anywhere else, always sorted with directories
 * first. The systemRoots and secureMounts lists act as those whitelists and, through their
 * getters, as the expansions FileLoader.normalizePaths applies.
 */
package com.jaldano.avl.engine.browser;

import android.content.Context;
import android.text.TextUtils;

import com.jaldano.avl.R;
import com.jaldano.avl.util.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Description: 文件系统帮助类
 */

public class FileSystemHelper {

    private final Context appContext;
    private final String sdcardPath;
    private final List<String> externalStorages;
    private final FileNameComparator comparator;
    /**
     * Returned by reference from getSystemRoots, so a change made by a caller alters both the
     * listings and the path checks.
     */
    private final ArrayList<String> systemRoots = new ArrayList<>(
            Arrays.asList("/vendor", "/system", "/mnt"));
    private final ArrayList<String> secureMounts = new ArrayList<>(
            Arrays.asList("/mnt/asec", "/mnt/obb", "/mnt/secure"));

    public FileSystemHelper(Context context) {
        appContext = context.getApplicationContext();
        sdcardPath = StorageHelper.getExternalStoragePath();
        externalStorages = StorageHelper.getVolumePaths(context);
        comparator = new FileNameComparator();
    }

    /**
     * filters matches full paths, not names, and null keeps every entry. An empty list is returned
     * for a null path or when listFiles gives null or nothing.
     */
    private List<FileItem> listFiles(String path, ArrayList<String> filters) {
        File[] files;
        List<FileItem> list = new ArrayList<>();
        if (path == null) {
            return list;
        }

        File f = new File(path);
        files = f.listFiles();
        if (files == null || files.length == 0) {
            return list;
        }

        for (File file : files) {
            if (filters == null || filters.contains(file.getPath())) {
                //区分文件和文件夹
                if (file.isDirectory()) {
                    list.add(new FileItem(file.getName(), file.getPath(), R.mipmap.folder));
                } else {
                    list.add(new FileItem(file.getName(), file.getPath(), R.mipmap.file));
                }
            }
        }
        return list;
    }

    private List<FileItem> rootEntries() {

        ArrayList<FileItem> entries = new ArrayList();
        // The phone entry is always present and points at "/", which listPath then narrows to the
        // system roots.
        entries.add(new FileItem(appContext.getString(R.string.mobile_phone), "/", R.mipmap.mobile_phone));
        if (!TextUtils.isEmpty(sdcardPath)) {
            entries.add(new FileItem(appContext.getString(R.string.sdcard), sdcardPath, R.mipmap.sdcard));
        }
        entries.addAll(externalEntries());
        return entries;
    }

    private List<FileItem> externalEntries() {
        ArrayList<FileItem> entries = new ArrayList<>();

        if (externalStorages != null) {
            int size = externalStorages.size();
            for (int i = 0; i < size; i++) {
                String path;
                File file;
                path = externalStorages.get(i);
                // The sdcard path is skipped so it is not listed twice, and only volumes that
                // exist and contain at least one entry are shown.
                if (path != null && !path.equals(sdcardPath)) {
                    file = new File(path);
                    if (file.exists() && file.list() != null && file.list().length != 0) {
                        String str = file.getName();

                        // A path with no last segment, such as "/", has an empty name, so at index
                        // 2 it would be labelled "ExternalStorage2".
                        if (TextUtils.isEmpty(file.getName())) {
                            str = "ExternalStorage" + i;
                        }

                        entries.add(new FileItem(str, path, R.mipmap.sdcard));
                    }
                }
            }
        }
        return entries;
    }
    public List<String> getSystemRoots() {
        return systemRoots;
    }


    public List<FileItem> listPath(String path) {
        List<FileItem> files;
        if (path == null) {
            files = rootEntries();
        } else if (path.equals("/")) {
            files = listFiles("/", systemRoots);
        } else if (path.equals("/mnt")) {
            files = listFiles("/mnt", secureMounts);
        } else {
            files = listFiles(path, null);
        }
        // Root entries are sorted too and lose their insertion order. The phone entry's name,
        // File("/").getName(), is empty, so it sorts first among directories.
        if (!files.isEmpty()) {
            Collections.sort(files, comparator);
        }
        return files;
    }

    public List<String> getSecureMounts() {
        return secureMounts;
    }
    public boolean isRootPath(String path) {
        // True for "/", the sdcard path or any volume path by exact match; false for null or
        // empty.
        return !TextUtils.isEmpty(path) && (path.equals("/") || path.equals(sdcardPath) || (externalStorages != null && externalStorages.contains(path)));
    }

    public boolean isSystemPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.equals("/")) {
            return true;
        }
        Iterator it = systemRoots.iterator();
        while (it.hasNext()) {
            // Matching uses a plain string prefix, so "/mnt/sdcard" counts as a system path.
            if (path.startsWith((String) it.next())) {
                return true;
            }
        }
        it = secureMounts.iterator();
        while (it.hasNext()) {
            if (path.startsWith((String) it.next())) {
                return true;
            }
        }
        return false;
    }
    public boolean isSdcardPath(String path) {
        // Exact equality only, so a subdirectory of the sdcard gives false.
        return path != null && sdcardPath != null && path.equals(sdcardPath);
    }
}
