/*
 * Static helpers shared by the scan tasks, which turn engine results into stored records and keep
 * the cached risk counts in step with the risk table. Three lock objects divide the work. dbLock
 * guards the risk table, saveLock guards the scan logs and cells, and refreshLock guards the
 * recount. Callers that already hold dbLock take refreshLock nested inside it.
 */
package com.jaldano.avl.clean;

import android.text.TextUtils;

import com.jaldano.avl.App;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.cyroza.engine.AVLAppInfo;

public final class ScanDbHelper {
    public static final Object dbLock = new Object();
    public static final Object saveLock = new Object();
    public static final Object refreshLock = new Object();

    /**
     * Returns null for a null info or for any other level, so callers only need a null check.
     */
    public static ApkRecord toRiskItem(AVLAppInfo info) {
        if (info == null) {
            return null;
        }
        int level = info.getDangerLevel();
        // only apps with danger level 1 or 2 are recorded as risks
        if (level != 2 && level != 1) {
            return null;
        }
        ApkRecord record = new ApkRecord();
        record.setPath(info.getPath());
        record.setDangerLevel(level);
        record.setVirusName(info.getVirusName());
        record.setVirusDescription(info.getVirusDescription());
        record.setPackageName(info.getPackageName());
        record.setAppName(info.getAppName());
        return record;
    }

    /**
     * Stores the type 2 count as gray and the type 1 count as black in preferences; it has to run
     * after every change to the risk table to keep those figures current.
     */
    public static void refreshCache() {
        synchronized (refreshLock) {
            AppPreferences.getInstance().setGrayCount(App.getDao().countAppInfoByType(2));
            AppPreferences.getInstance().setBlackCount(App.getDao().countAppInfoByType(1));
        }
    }

    /**
     * Deletes by path key and recounts while still holding dbLock; a null or empty path does
     * nothing.
     */
    public static void removeApp(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        synchronized (ScanDbHelper.dbLock) {
            App.getDao().deleteAppInfoByKey(path);
            refreshCache();
        }
    }

    /**
     * Unlike toRiskItem, this turns every non-null result into a cell whatever its danger level,
     * so safe files are logged too.
     */
    public static GroupEntity toScanItem(AVLAppInfo info) {
        if (info == null) {
            return null;
        }
        int level = info.getDangerLevel();
        GroupEntity item = new GroupEntity();
        item.setPath(info.getPath());
        item.setDangerLevel(level);
        item.setVirusName(info.getVirusName());
        item.setVirusDescription(info.getVirusDescription());
        return item;
    }

    /**
     * Takes saveLock so the wipe cannot interleave with a DbSaveTask writing a log and its cells.
     */
    public static void clearScanData() {
        synchronized (saveLock) {
            App.getDao().clearScanLogs();
            App.getDao().clearScanCells();
        }
    }
}
