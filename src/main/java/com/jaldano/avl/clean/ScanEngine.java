/*
 * Scan control contract that ScanServiceHolder gets by casting the bound service's binder.
 */
package com.jaldano.avl.clean;

import java.util.List;

public interface ScanEngine {

    int startScan(ScanCallback callback);

    int startScanDirs(List<String> paths, ScanCallback callback);

    void stopScan();

    int getScanState();

    boolean attachCallback(ScanCallback callback);

    int getScanMode();
}
