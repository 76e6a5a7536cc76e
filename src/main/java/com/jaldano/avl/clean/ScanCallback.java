/*
 * Receives scan snapshots on the main thread and decides whether a result notification is shown.
 */
package com.jaldano.avl.clean;

public interface ScanCallback {

    void onScanResult(ScanResult result);

    boolean shouldNotifyResult();
}
