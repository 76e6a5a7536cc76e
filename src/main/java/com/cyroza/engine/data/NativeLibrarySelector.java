/*
 * Picks the native-library folder for the device's ABI inside an unpacked data directory, moves
 * its .so files into the engine directory, then deletes the whole data directory. findLibraryInAbi
 * resolves bufferPath/abi and walks a fixed fallback chain when that folder is missing or empty.
 * copyLibraryFiles moves the files by rename, and deleteRecursively removes the source tree. Both
 * public entry points follow the same order: validate, select, move, clean up, then report whether
 * the move succeeded.
 */
package com.cyroza.engine.data;

import android.text.TextUtils;

import com.cyroza.engine.util.Logger;

import java.io.File;

/**
 * 按 CPU ABI 从数据目录中选出本地库，移动到目标目录，然后删除数据目录
 */
public final class NativeLibrarySelector {

    /**
     * Children are removed before their directory because File.delete fails on a non-empty
     * directory. A directory whose listing is null or empty is deleted directly. Delete results
     * are ignored, so anything that cannot be removed stays behind without notice.
     */
    private static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (File tmp : files) {
                deleteRecursively(tmp);
            }
            file.delete();
        }
    }

    /**
     * 按当前设备的 ABI 选择本地库
     * @param bufferPath 存放各 ABI 本地库的数据目录
     * @param enginePath 本地库的目标目录
     * @return 是否移动成功
     */
    public static boolean selectStartLibrary(String bufferPath, String enginePath) {
        // Either path being empty returns false before anything on disk is touched.
        if (TextUtils.isEmpty(bufferPath) || TextUtils.isEmpty(enginePath)) {
            return false;
        }
        File data = new File(bufferPath);
        if (!data.exists()) {
            Logger.logFormat("selectStartLibrary", "path not found: %s ", bufferPath);
            return false;
        }

        String dest = null;
        String libname = null;
        if(!TextUtils.isEmpty(libname)) {
            libname = System.mapLibraryName(libname);
            dest = new PathBuilder(enginePath).appendFile(libname).toString();
        }

        File selected = null;
        int abi = AbiDetector.detectAbi();
        // Maps the detected ABI code to a folder: 0 is armeabi, 1 is arm64-v8a, 2 is x86, 3 is
        // x86_64, and 6 is armeabi-v7a, then armeabi. Any other code is logged and treated as
        // armeabi.
        switch (abi) {
            case 0:{
                selected = findLibraryInAbi(bufferPath, "armeabi", libname);
                break;
            }
            case 1:{
                selected = findLibraryInAbi(bufferPath, "arm64-v8a", libname);
                break;
            }
            case 2:{
                selected = findLibraryInAbi(bufferPath, "x86", libname);
                break;
            }
            case 3:{
                selected = findLibraryInAbi(bufferPath, "x86_64", libname);
                break;
            }
            case 6:{
                selected = findLibraryInAbi(bufferPath, "armeabi-v7a", libname);
                if (selected == null) {
                    selected = findLibraryInAbi(bufferPath, "armeabi", libname);
                }
                break;
            }
            default:
                Logger.logFormat("selectStartLibrary", "unknown ABI:%d", abi);
                selected = findLibraryInAbi(bufferPath, "armeabi", libname);
                break;
        }

        boolean ok = false;
        // If no folder was selected, the data directory is kept and false is returned; once
        // something is selected, the data directory is deleted whether or not the move succeeded.
        if (selected != null) {
            if (selected.isFile() && !TextUtils.isEmpty(dest)) {
                File destFile = new File(dest);
                if (destFile.exists()) {
                    destFile.delete();
                }
                ok = selected.renameTo(destFile);
            } else {
                // A selected directory has its .so files moved into enginePath, which must already
                // exist for the renames to succeed.
                String selectPath = selected.getAbsolutePath();
                ok = copyLibraryFiles(selectPath, enginePath);
            }
            deleteRecursively(data);
        }

        return ok;
    }

    /**
     * 将数据目录下指定 ABI 的本地库移动到目标目录
     * @param abi 指定的 ABI
     * @param bufferPath 存放各 ABI 本地库的数据目录
     * @param startLibFullPath 本地库的目标目录
     * @return 是否移动成功
     */
    public static boolean selectLibrary(String abi, String bufferPath, String startLibFullPath) {
        // Same steps as selectStartLibrary but with a caller-chosen ABI. The fallback chain in
        // findLibraryInAbi still applies, so asking for x86 when there is no x86 folder can move
        // armeabi-v7a libraries.
        if (TextUtils.isEmpty(bufferPath) || TextUtils.isEmpty(startLibFullPath)) {
            return false;
        }

        File data = new File(bufferPath);
        if (!data.exists()) {
            Logger.logFormat("selectLibrary", "selectLibrary: %s can't be found", bufferPath);
            return false;
        }

        String libname = null;
        String dest = null;
        if(!TextUtils.isEmpty(libname)) {
            libname = System.mapLibraryName(libname);
            dest = new PathBuilder(startLibFullPath).appendFile(libname).toString();
        }

        File selected = findLibraryInAbi(bufferPath, abi, libname);
        boolean ok = false;
        if (selected != null) {
            if (selected.isFile() && !TextUtils.isEmpty(dest)) {
                File destFile = new File(dest);
                if (destFile.exists()) {
                    destFile.delete();
                }
                ok = selected.renameTo(destFile);
            } else {
                String selectPath = selected.getAbsolutePath();
                ok = copyLibraryFiles(selectPath, startLibFullPath);
            }
            deleteRecursively(data);
        }
        return ok;
    }

    private static File findLibraryInAbi(String bufferPath, String abi, String libname) {
        File selected;

        String selectedPath = null;
        if (TextUtils.isEmpty(libname)) {
            selectedPath = new PathBuilder(bufferPath).appendDir(abi).toString();
        } else {
            selectedPath = new PathBuilder(bufferPath).appendDir(abi).appendFile(libname).toString();
        }
        selected = new File(selectedPath);
        if (selected.isDirectory() && selected.list() == null) {
            // 目录无法列出时不再换选择
            return null;
        }
        // Fallback is needed when the path is missing or is an empty directory; an existing plain
        // file counts as found.
        boolean useNext = false;
        if (!selected.exists()) {
            useNext = true;
        } else if (selected.isDirectory()) {
            if (selected.list().length <= 0) {
                useNext = true;
            }
        }
        if (useNext) {
            // 如果没有选中，则换个选择
            String next = null;
            // Fallback chain: x86 goes to armeabi-v7a and then armeabi, and x86_64 goes to
            // arm64-v8a. armeabi and arm64-v8a have no successor, so a miss there logs and returns
            // null; the chain has no cycle, so the recursion ends.
            if (abi.equals("armeabi-v7a") ) {
                next = "armeabi";
            } else if (abi.equals("x86")) {
                next = "armeabi-v7a";
            } else if (abi.equals("x86_64")) {
                next = "arm64-v8a";
            }
            if (!TextUtils.isEmpty(next)) {
                return findLibraryInAbi(bufferPath, next, libname);
            } else {
                Logger.logFormat("NativeLibrarySelector", "getSecondaryABI by %s failed", abi);
                return null;
            }
        }
        return selected;
    }

    private static boolean copyLibraryFiles(String selectedPath, String dest) {
        File sourceDir = new File(selectedPath);
        // Returns false when the source is not a directory or cannot be listed. A directory with
        // no .so files returns true with nothing moved, since no rename failed.
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            return false;
        }
        File[] files = sourceDir.listFiles(new SuffixFilenameFilter(".so")); // 只取 .so 文件
        if (files == null) {
            return false;
        }
        int failedCount = 0;
        for (File source : files) {
            File destFile = new File(dest, source.getName());
            // Any existing target is deleted first because File.renameTo does not reliably
            // overwrite an existing file.
            if (destFile.exists()) {
                destFile.delete();
            }
            boolean ok = source.renameTo(destFile);
            // A failed rename is counted and the loop continues, so the other files are still
            // moved; a single failure makes the result false.
            if (!ok) {
                failedCount++;
            }
        }
        return failedCount == 0;
    }
}
