/*
 * File copy and delete helpers that report failure as false or null instead of throwing. Copies
 * pass bytes through an 8 KB buffer, and the recursive methods walk directory trees depth-first.
 * Streams are closed with IoUtils.closeQuietly, so close errors are ignored.
 */
package com.cyroza.engine.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public final class FileUtils {

    /**
     * Creates the destination's parent directories first, then copies until end of stream,
     * overwriting any existing dest. On an IOException it logs and returns false; dest may already
     * hold part of the data.
     */
    public static boolean copyFile(File src, File dest) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.error("copyFile", e);
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Returns false without copying anything when src is not a directory; otherwise it mirrors the
     * tree into dest.
     */
    public static boolean copyDirectory(File src, File dest) {
        if (!src.isDirectory()) {
            return false;
        }
        dest.mkdirs();
        boolean ok = true;
        // listFiles returns null on an I/O error, which is treated like an empty directory, so the
        // result stays true.
        File[] files = src.listFiles();
        if (files != null) {
            for (File f : files) {
                File target = new File(dest, f.getName());
                // The non-short-circuit &= keeps copying the remaining entries after a failure, so
                // one bad file makes the result false without stopping the rest.
                ok &= f.isDirectory() ? copyDirectory(f, target) : copyFile(f, target);
            }
        }
        return ok;
    }

    public static boolean deleteFile(String path) {
        // Removes only a single file or an empty directory; a null path gives false.
        return path != null && new File(path).delete();
    }

    public static boolean deleteRecursively(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    /**
     * Children go first because File.delete refuses a non-empty directory. Their results are
     * ignored, so the return value only says whether the top entry was removed.
     */
    private static boolean deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursively(f);
            }
        }
        return file.delete();
    }

    /**
     * Returns the first line without its terminator. It returns null for an empty file or on any
     * I/O error, and decodes with the platform default charset.
     */
    public static String readFirstLine(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
