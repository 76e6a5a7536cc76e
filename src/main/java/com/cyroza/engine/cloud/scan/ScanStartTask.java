/*
 * Trims the controller's cache when one exists; ScanTask and CloudScanHandler run it on a fresh
 * thread after a scan.
 */
package com.cyroza.engine.cloud.scan;

// 打开扫描结果缓存
final class ScanStartTask implements Runnable {
    final AsyncCloudScanController controller;

    ScanStartTask(AsyncCloudScanController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (controller.cache != null) {
            controller.cache.trim();
        }
    }
}
