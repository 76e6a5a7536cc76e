/*
 * Collects a scan log, its per-file cells and risk records through chained setters, then writes
 * them all on whichever thread runs it. run first inserts the log and its cells under saveLock,
 * stamping each cell with the id generated for the log. It then works under dbLock: it may wipe
 * the risk table, inserts the risks, refreshes the cached counts and broadcasts the install/remove
 * action.
 */
package com.jaldano.avl.clean;

import android.content.Intent;

import com.jaldano.avl.App;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;

import java.util.ArrayList;

public class DbSaveTask implements Runnable {
    private ArrayList<GroupEntity> items;
    private InfoEntity record;
    private ArrayList<ApkRecord> risks;
    private boolean clearBefore;
    private Long recordId;

    /**
     * Log and cells are written under one lock, so clearScanData cannot run between the log insert
     * and the cell insert.
     */
    private void saveAll() {
        synchronized (ScanDbHelper.saveLock) {
            insertRecord();
            insertItems();
        }
    }

    /**
     * Null entries in the list are skipped here, but they are still passed on to insertScanCells.
     */
    private void bindRecordId(long id) {
        for (GroupEntity item : items) {
            if (item != null) {
                item.setRecordId(id);
            }
        }
    }

    private void insertRecord() {
        if (record != null) {
            recordId = App.getDao().insertScanLog(record);
        }
    }

    /**
     * Cells are stored only once insertRecord has produced an id; with no record set, or an empty
     * list, nothing is written.
     */
    private void insertItems() {
        if (recordId == null || items == null || items.isEmpty()) {
            return;
        }
        bindRecordId(recordId);
        App.getDao().insertScanCells(items);
    }

    private void insertRisks() {
        synchronized (ScanDbHelper.dbLock) {
            if (risks == null || risks.isEmpty()) {
                return;
            }
            // With clearBefore set, the risk table is replaced by this task's records; an empty
            // risk list returns before this point, so old rows stay.
            if (clearBefore) {
                App.getDao().clearAppInfos();
            }
            App.getDao().insertAppInfos(risks);
            ScanDbHelper.refreshCache();
            App.getContext().sendBroadcast(new Intent("com.jaldano.avl.APP_INSTALL_REMOVE"));
        }
    }

    /**
     * The list is created lazily, so a null risk neither creates a list nor adds an element.
     */
    public DbSaveTask addRisk(ApkRecord risk) {
        if (risk != null) {
            if (risks == null) {
                setRisks(new ArrayList<ApkRecord>());
            }
            risks.add(risk);
        }
        return this;
    }

    public DbSaveTask addItem(GroupEntity item) {
        if (item != null) {
            if (items == null) {
                setItems(new ArrayList<GroupEntity>());
            }
            items.add(item);
        }
        return this;
    }

    public DbSaveTask setRecord(InfoEntity info) {
        this.record = info;
        return this;
    }

    public DbSaveTask setItems(ArrayList<GroupEntity> items) {
        this.items = items;
        return this;
    }

    public DbSaveTask setClearBefore(boolean clearBefore) {
        this.clearBefore = clearBefore;
        return this;
    }

    public DbSaveTask setRisks(ArrayList<ApkRecord> risks) {
        this.risks = risks;
        return this;
    }

    @Override
    public void run() {
        // Logs go before risks, and each step takes its own lock, so the two locks are never held
        // at the same time.
        saveAll();
        insertRisks();
    }
}
