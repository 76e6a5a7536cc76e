/*
 * Buffers inputs passed to handleInput, filling app info on each item through onItem. When the
 * base finishes, it submits them as one reporting ScanTask onto the controller's primary pool.
 * Both end paths, normal and error, start a thread that trims the controller's cache and then shut
 * the primary pool down.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.core.extra.ExtraUtil;

import java.util.ArrayList;
import java.util.List;

final class CloudScanHandler extends ScanController {

    AsyncCloudScanController controller;
    private final Object lock = new Object();
    private List pendingRequests = new ArrayList();

    @Override
    public final void start() {
        super.start();
    }

    @Override
    public final void finish(int direction) {
        if (!pendingRequests.isEmpty()) {
            submitTask(new ScanTask(controller, pendingRequests, handler));
            // The task now owns the list; the field is cleared so the list is not submitted twice.
            pendingRequests = null;
        }
        super.finish(direction);
    }

    @Override
    protected final void onSingleResult(ScanResult scanResult) {
        super.onSingleResult(scanResult);
    }

    @Override
    public final boolean onItem(ScanInput scanInput) {
        ExtraUtil.fillAppInfo(controller.context, scanInput);
        return super.onItem(scanInput);
    }

    @Override
    public final boolean submitTask(Runnable scanTask) {
        // Returns false once the primary pool has been shut down.
        return controller.executeOnPrimary(scanTask);
    }

    @Override
    protected final void finishWithError(int errorCode) {
        new Thread(new ScanStartTask(controller)).start();
        controller.shutdownPrimary();
        super.finishWithError(errorCode);
    }

    @Override
    protected final void finishScan() {
        new Thread(new ScanStartTask(controller)).start();
        controller.shutdownPrimary();
        super.finishScan();
    }

    @Override
    protected final void handleInput(ScanInput scanInput) {

        synchronized (lock) {
            pendingRequests.add(scanInput);
        }
    }

    protected CloudScanHandler() {
        super(null, null);
    }
}
