/*
 * Adapts an ApkSource scan into a ScanListener. run() has the source scan with this object as its
 * listener, and each callback is forwarded to the wrapped listener when one was given.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.source.ApkSource;
import com.cyroza.engine.scan.source.ScanListener;
import com.cyroza.engine.util.Logger;

public final class DelegatingScanFinder implements ScanListener, Runnable {

    private final ApkSource dataSource;
    private final ScanListener callback;

    public DelegatingScanFinder(ApkSource dataSource, ScanListener callback) {
        this.dataSource = dataSource;
        this.callback = callback;
    }

    @Override
    public final void start() {
        // A null callback turns start, finish and count into no-ops.
        if (callback != null) {
            callback.start();
        }
    }

    @Override
    public final void finish(int result) {
        if (callback != null) {
            callback.finish(result);
        }
    }

    @Override
    public final boolean onItem(ScanInput scanInput) {
        // With no wrapped listener, every item is refused and only logged.
        if (callback != null) {
            return callback.onItem(scanInput);
        }
        Logger.d("mScanDataFinder == null");
        return false;
    }

    @Override
    public final void addCount(int totalItem) {
        if (callback != null) {
            callback.addCount(totalItem);
        }
    }

    @Override
    public final void run() {
        this.dataSource.scan(this);
    }
}
