/*
 * Turns installed packages from PackageUtils into scan inputs, either as a list or streamed to a
 * ScanListener, and can leave out system apps. Each input carries the package's sourceDir path,
 * package name and PackageInfo, and is marked recursive. setCancelled sets a volatile flag that
 * list checks once and scan checks before each package.
 */
package com.cyroza.engine.scan.source;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.util.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class InstalledPackageSource implements ApkSource {
    private final Context context;
    private final boolean skipSystemApps;
    /**
     * Both start as false and 0. While includeUpdatedSystem is false, skipSystemApps drops every
     * system app.
     */
    private boolean includeUpdatedSystem;

    private int scanFlags;
    private volatile boolean cancelled;

    public InstalledPackageSource(final Context context, final boolean skipSystemApps) {
        this.context = context;
        this.skipSystemApps = skipSystemApps;
    }


    /**
     * Returns null for a package without a sourceDir, or for a system app that is being skipped.
     */
    private ScanInput toScanItem(PackageInfo info) {
        final String sourceDir = info.applicationInfo.sourceDir;

        if (TextUtils.isEmpty(sourceDir)) {
            return null;
        }

        final boolean isSystem = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        if (skipSystemApps && isSystem) {
            // With includeUpdatedSystem on, a skipped-category system app is still kept when its
            // sourceDir starts with "/data/app". With it off, every system app is dropped.
            if (!includeUpdatedSystem || (includeUpdatedSystem && !TextUtils.isEmpty(sourceDir) && !sourceDir.startsWith("/data/app"))) {
                return null;
            }
        }

        final ScanInput item = new ScanInput();
        // System apps are flagged to ignore the cache. The mode is set only when scanFlags is
        // positive.
        item.setIgnoreCache(isSystem);
        item.setPackageInfo(info);
        item.setFilePath(sourceDir);
        item.setFileName(info.packageName);
        item.setRecursive(true);

        if (scanFlags > 0) {
            item.setMode(scanFlags);
        }

        return item;
    }

    @Override
    public final List list() {
        if (this.cancelled) {
            return Collections.emptyList();
        }

        List packageInfos = PackageUtils.getInstalledPackages(this.context);
        List source = new ArrayList();
        Iterator infos = packageInfos.iterator();
        while (true) {
            if (infos.hasNext()) {
                PackageInfo next = (PackageInfo) infos.next();
                ScanInput item = this.toScanItem(next);
                if (item == null) continue;
                source.add(item);
                continue;
            }
            return source;
        }
    }

    @Override
    public final void scan(ScanListener cb) {
        cb.start();

        // A cancelled source returns right after start, without addCount or finish.
        if (cancelled) {
            return;
        }

        final List installedPackages = PackageUtils.getInstalledPackages(context);

        // Without filtering, the total reported up front is the full package count, which can
        // include packages later dropped for an empty sourceDir. With filtering, the kept count is
        // reported after the loop.
        if (!skipSystemApps) {
            cb.addCount(installedPackages.size());
        }

        int count = 0;

        for (final Object packageInfo : installedPackages) {
            // A cancellation mid-scan, like a false from onItem, returns without addCount or
            // finish.
            if (cancelled) {
                return;
            }
            final ScanInput item = this.toScanItem((PackageInfo) packageInfo);

            if (item == null) {
                continue;
            }

            ++count;
            if (cb.onItem(item)) {
                continue;
            }
            return;
        }

        if (skipSystemApps) {
            cb.addCount(count);
        }

        cb.finish(count);
    }


    @Override
    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
