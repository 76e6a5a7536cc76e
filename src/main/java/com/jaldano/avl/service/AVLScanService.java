/*
 * Runs a bound scanning service that allows one scan at a time. Clients get a ScanBinder, whose
 * startScan or startScanDirs launches a ScanTask on a new thread. The task reports through
 * onProgress, which stores the value as the state. When it reports 3 or 4, the task is cleared so
 * a new scan may start. All of these share state, scanTask and the lock.
 */
package com.jaldano.avl.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jaldano.avl.clean.ProgressListener;
import com.jaldano.avl.clean.ScanCallback;
import com.jaldano.avl.clean.ScanEngine;
import com.jaldano.avl.clean.ScanTask;
import com.cyroza.engine.AVLEngine;

import java.util.List;

public class AVLScanService extends Service {

    private final ScanBinder binder = new ScanBinder();
    /**
     * Guards state and scanTask between caller threads and the scan thread's progress calls.
     */
    private final Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        binder.stopScan();
        super.onDestroy();
    }

    private class ScanBinder extends Binder implements ScanEngine, ProgressListener {

        private ScanTask scanTask;
        /**
         * 0 is idle and 1 is a scan just started; later values come from onProgress. volatile lets
         * getScanState read it without the lock.
         */
        private volatile int state = 0;

        ScanBinder() {
        }

        @Override
        public int startScan(ScanCallback callback) {
            // Returns -1 for bad input, -2 while a scan is held, and 0 once the thread starts.
            if (callback == null) {
                return -1;
            }
            synchronized (lock) {
                // Checking and setting state under the lock keeps two concurrent calls from both
                // starting a scan.
                if (state != 0) {
                    return -2;
                }
                state = 1;
                scanTask = new ScanTask(AVLScanService.this, callback);
                scanTask.setProgressListener(this);
                new Thread(scanTask).start();
            }
            return 0;
        }

        @Override
        public int startScanDirs(List<String> dirs, ScanCallback callback) {
            if (dirs == null || dirs.isEmpty() || callback == null) {
                return -1;
            }
            synchronized (lock) {
                if (state != 0) {
                    return -2;
                }
                state = 1;
                scanTask = new ScanTask(AVLScanService.this, callback, dirs);
                scanTask.setProgressListener(this);
                new Thread(scanTask).start();
            }
            return 0;
        }

        @Override
        public void stopScan() {
            stopForeground(false);
            AVLEngine.stopScan(AVLScanService.this);
        }

        @Override
        public void onProgress(int percent) {
            synchronized (lock) {
                if (percent == 3 || percent == 4) {
                    state = 0;
                    scanTask = null;
                } else {
                    state = percent;
                }
            }
        }

        @Override
        public int getScanState() {
            return state;
        }

        @Override
        public boolean attachCallback(ScanCallback callback) {
            synchronized (lock) {
                if (scanTask != null) {
                    // Swaps the running task's callback so its results reach the new caller; false
                    // means no task is held.
                    scanTask.setCallback(callback);
                    return true;
                }
                return false;
            }
        }

        @Override
        public int getScanMode() {
            synchronized (lock) {
                return scanTask != null ? scanTask.getScanMode() : -1;
            }
        }
    }
}
