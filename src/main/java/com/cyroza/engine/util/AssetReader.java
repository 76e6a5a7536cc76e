/*
 * Reads zip archives stored as assets, either returning one entry's text or extracting every entry
 * under a directory, and also reports the device's primary ABI. The instance methods log errors
 * and return null or -1, while the static unzip throws and works on any stream.
 */
package com.cyroza.engine.util;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// 读取 assets 中的 zip 包: 单个条目的文本, 或解压到目录
public class AssetReader {

    public String readEntry(AssetManager assets, String name, String entry) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(assets.open(name));
            // Entries are scanned in order, and the first whose name matches exactly is returned.
            // A missing entry or an archive error gives null.
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (e.getName().equals(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zis.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    // The entry bytes are always decoded as UTF-8.
                    return out.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            Logger.error("readEntry", name, entry, e);
        } finally {
            IoUtils.closeQuietly(zis);
        }
        return null;
    }

    // 解压全部条目, 跳过 skipped 前缀下的 (本地已是最新的), 返回解压的文件数, 失败返回 -1
    public int unzip(AssetManager assets, String name, String outDir, List skipped) {
        try {
            // Passes the opened asset stream to the static unzip, which closes it, and turns an
            // IOException into -1 after logging it.
            return unzip(assets.open(name), outDir, skipped);
        } catch (IOException e) {
            Logger.error("unzip", name, e);
            return -1;
        }
    }

    public static int unzip(InputStream in, String outDir, List skipped) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        int count = 0;
        try {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                // Directories are skipped because parents are created for each file. Names
                // containing ".." are not extracted. Skipped entries are not counted.
                if (e.isDirectory() || e.getName().contains("..") || isSkipped(e.getName(), skipped)) {
                    continue;
                }
                File file = new File(outDir, e.getName());
                // Creates any missing parent directories. If mkdirs fails, the error shows up as
                // FileNotFoundException when the output stream is opened.
                file.getParentFile().mkdirs();
                // An existing file at that path is overwritten.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zis.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    IoUtils.closeQuietly(out);
                }
                // Only written files are counted. For example, an archive holding a/, a/x.so and
                // lib/y.so with skipped set to [lib/] returns 1.
                count++;
            }
            return count;
        } finally {
            IoUtils.closeQuietly(zis);
        }
    }

    /**
     * Each element's string form is matched as a prefix, so "lib/" skips "lib/arm64/x.so". A null
     * list skips nothing.
     */
    private static boolean isSkipped(String entry, List skipped) {
        if (skipped == null) {
            return false;
        }
        for (Object prefix : skipped) {
            if (entry.startsWith(String.valueOf(prefix))) {
                return true;
            }
        }
        return false;
    }

    public String getAbi() {
        // SUPPORTED_ABIS lists the device's ABIs in order of preference, and the first one is
        // returned; "armeabi" is used only when the array is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "armeabi";
    }
}
