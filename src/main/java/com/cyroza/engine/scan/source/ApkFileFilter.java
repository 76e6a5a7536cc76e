/*
 * Accepts only entries that are not directories and whose absolute path ends in ".apk". The check
 * is case-sensitive, so "A.APK" is rejected.
 */
package com.cyroza.engine.scan.source;

import java.io.File;
import java.io.FileFilter;

final class ApkFileFilter implements FileFilter {
    final ApkFileSource source;

    ApkFileFilter(final ApkFileSource source) {
        this.source = source;
    }

    @Override
    public final boolean accept(final File file) {
        if (file.isDirectory()) {
            return false;
        }
        return file.getAbsolutePath().endsWith(".apk");
    }
}
