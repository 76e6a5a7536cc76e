/*
 * Runnable that clears the stored scan data through ScanDbHelper when it is run.
 */
package com.jaldano.avl.query;

import com.jaldano.avl.clean.ScanDbHelper;

/**
 * 刷新任务
 */
public class RefreshRunnable implements Runnable {
    @Override
    public void run() {
        ScanDbHelper.clearScanData();
    }
}
