/*
 * Forwards scan lifecycle callbacks from ScanHandler to an AVLScanListener and turns each per-file
 * ScanResult into an AppInfo. Batch completion and cancellation also flush pending log entries.
 */
package com.cyroza.engine.api;

import com.cyroza.engine.AVLScanListener;
import com.cyroza.engine.api.model.AppInfo;
import com.cyroza.engine.conf.LogManager;
import com.cyroza.engine.scan.ScanHandler;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;

/**
 * 扫描回调适配器。
 * <p>将内部 {@link ScanHandler} 的回调转发给 {@link AVLScanListener}。
 */
public final class ScanListenerAdapter extends ScanHandler {

    private final AVLScanListener listener;

    /**
     * The listener may be null; each callback then does nothing, except the log flushes in
     * onBatchDone and onCancel.
     */
    public ScanListenerAdapter(AVLScanListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onStart() {
        if (listener != null) {
            listener.scanStart();
        }
    }

    @Override
    public final void onTotalFound(int total) {
        if (listener != null) {
            listener.scanCount(total);
        }
    }

    @Override
    public final void onFileStart(ScanInput input) {
        if (listener != null) {
            String dir = input.getDirectoryPath();
            String name = input.getFileName();
            String path = input.getFilePath();
            listener.scanSingleIng(dir, name, path);
        }
    }

    @Override
    public final void onFileResult(ScanResult result) {
        if (listener != null) {
            // AppInfo may blank the virus fields for some adware or NotVir hits, so the listener
            // can receive a clean entry for a flagged file.
            AppInfo appInfo = new AppInfo(result);
            listener.scanSingleEnd(appInfo);
        }
    }

    @Override
    public final void onBatchDone() {
        if (listener != null) {
            listener.scanFinished();
        }
        LogManager.flushPending();
    }

    @Override
    public final void onCancel() {
        if (listener != null) {
            listener.scanStop();
        }
        LogManager.flushPending();
    }

    @Override
    public final void onPause() {
        if (listener != null) {
            // A pause is reported to the listener through onCrash.
            listener.onCrash();
        }
    }

}
