/*
 * Callbacks for scan events: start, item total, the start and result of each item, then finish,
 * stop and crash.
 */
package com.cyroza.engine;

public interface AVLScanListener {
    void scanStart();

    void scanCount(int total);

    void scanSingleIng(String appName, String packageName, String path);

    void scanSingleEnd(AVLAppInfo info);

    void scanFinished();

    void scanStop();

    void onCrash();
}
