/*
 * Holds what CleanTasks.scheduleClean produces: every APK record loaded from the database, and the
 * subset, keyed by record id, that was chosen for cleaning.
 */
package com.jaldano.avl.clean;

import android.support.v4.util.LongSparseArray;

import com.jaldano.avl.data.dao.gen.ApkRecord;

import java.util.List;

/**
 * 清除结果
 */
public class CleanResult {
    /**
     * 所有APK程序
     */
    private List<ApkRecord> apps;
    /**
     * 等待查杀的列表
     */
    private LongSparseArray<ApkRecord> pending;

    public List<ApkRecord> getApps() {
        return apps;
    }

    public void setApps(List<ApkRecord> apps) {
        this.apps = apps;
    }

    public void setPending(LongSparseArray<ApkRecord> pending) {
        this.pending = pending;
    }

    public LongSparseArray<ApkRecord> getPending() {
        return pending;
    }
}
