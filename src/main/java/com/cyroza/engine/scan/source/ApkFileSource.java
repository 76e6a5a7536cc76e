/*
 * Offers the .apk files beside a given path as scan inputs, either all at once from list or one by
 * one through scan. Each input carries only its absolute file path.
 */
package com.cyroza.engine.scan.source;

import com.cyroza.engine.scan.ScanInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ApkFileSource implements ApkSource {
    private final File directory;

    public ApkFileSource(final String path) {
        // Keeps the parent of the given path, so "/x/a.apk" covers every .apk in "/x". A path with
        // no parent leaves this null, and both methods then report nothing.
        this.directory = new File(path).getParentFile();
    }

    @Override
    public final List list() {
        if (this.directory == null) {
            return Collections.emptyList();
        }

        final File[] listFiles = this.directory.listFiles(new ApkFileFilter(this));
        if (listFiles == null || listFiles.length == 0) {
            return Collections.emptyList();
        }

        final List source = new ArrayList();

        for (final File file : listFiles) {
            if (file.isFile()) {
                final ScanInput item = new ScanInput();
                item.setFilePath(file.getAbsolutePath());
                source.add(item);
            }
        }
        return source;
    }

    @Override
    public final void scan(final ScanListener cb) {
        cb.start();
        if (directory == null) {
            cb.addCount(0);
            cb.finish(0);
            return;
        }
        final File[] listFiles = this.directory.listFiles(new ApkFileFilter(this));
        if (listFiles == null || listFiles.length == 0) {
            cb.addCount(0);
            cb.finish(0);
            return;
        }
        int n = 0;
        for (File file : listFiles) {
            if (file.isFile()) {
                final ScanInput item = new ScanInput();
                item.setFilePath(file.getAbsolutePath());
                n++;
                if (cb.onItem(item)) {
                    continue;
                }
                return;
            }
        }
        cb.addCount(n);
        cb.finish(n);
    }

    @Override
    public final void setCancelled(final boolean cancelled) {
    }
}
