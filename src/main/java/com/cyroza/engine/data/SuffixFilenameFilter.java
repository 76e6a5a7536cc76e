/*
 * Accepts file names ending with a fixed, case-sensitive suffix; NativeLibrarySelector uses it to
 * pick out .so files.
 */
package com.cyroza.engine.data;

import java.io.File;
import java.io.FilenameFilter;

final class SuffixFilenameFilter implements FilenameFilter {
    private final String suffix;

    public SuffixFilenameFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.endsWith(suffix);
    }
}
