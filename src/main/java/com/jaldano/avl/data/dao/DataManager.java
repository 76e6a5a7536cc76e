package com.jaldano.avl.data.dao;

import android.text.TextUtils;

import com.jaldano.avl.App;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.data.dao.gen.DAppInfoDao;
import com.jaldano.avl.data.dao.gen.DBlockingNumberDao;
import com.jaldano.avl.data.dao.gen.DScanCellDao;
import com.jaldano.avl.data.dao.gen.DScanLogDao;
import com.jaldano.avl.data.dao.gen.DaoMaster;
import com.jaldano.avl.data.dao.gen.DaoSession;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;

import java.util.List;

/**
 * Data manager
 */
public class DataManager {

    /**
     * Each instance opens its own helper and writable database at construction time.
     */
    public DataManager() {
        initSession();
    }

    /**
     * Initializes the data session
     */
    private void initSession() {
        final DaoMaster.DevOpenHelper helper = new DaoOpenHelper(App.getContext(), "avl_schema");
        // Creates the database or runs the upgrade on first open. This happens on the calling
        // thread.
        final org.greenrobot.greendao.database.Database db = helper.getWritableDb();
        this.session = new DaoMaster(db).newSession();
    }

    /**
     * 返回某种类型的应用数量
     */
    public long countAppInfoByType(int type) {
        return getSession().getAppInfoDao().queryBuilder()
                .where(DAppInfoDao.Properties.Type.eq(type)).count();
    }

    public DaoSession getSession() {
        return session;
    }

    /**
     * Inserts a scan log
     *
     * @param log the scan log
     * @return the inserted row id, or null if the log is null
     */
    public Long insertScanLog(InfoEntity log) {
        // A null log inserts nothing and returns null instead of a row id.
        if (log == null) {
            return null;
        }

        Long insertId = getSession().getScanLogDao().insert(log);
        return insertId;
    }

    /**
     * Queries the scan cells for the log
     *
     * @param scanId The log id
     * @return The scan cell list
     */
    public List<GroupEntity> getScanCells(long scanId) {
        // Newest cells first, ordered by descending id.
        return getSession().getScanCellDao().queryBuilder()
                .where(DScanCellDao.Properties.ScanId.eq(scanId))
                .orderDesc(DScanCellDao.Properties.Id)
                .list();
    }

    /**
     * Inserts a blocking number record unless one with the same number exists
     *
     * @param record if null , do not anything
     */
    public void addBlockingNumber(BlockingNumber record) {
        // A null record is ignored. A record whose number already exists is not inserted, so at
        // most one row is kept per number.
        if (record != null) {
            String number = record.getNumber();
            for (BlockingNumber bn : getSession().getBlockingNumberDao().queryBuilder().where(
                    DBlockingNumberDao.Properties.Number.eq(number)).list()
                    ) {
                if (number.equals(bn.getNumber())) {
                    return;
                }
            }
            getSession().getBlockingNumberDao().insert(record);
        }
    }

    /**
     * Removes app info
     *
     * @param packageName the package name
     */
    public void deleteAppInfoByPackageName(String packageName) {
        // Null or empty keys delete nothing. All matching rows are removed in one transaction, so
        // the removal is all or nothing.
        if (!TextUtils.isEmpty(packageName)) {
            List<ApkRecord> results =
                    getSession().getAppInfoDao().queryBuilder()
                            .where(DAppInfoDao.Properties.PackageName.eq(packageName)).list();
            if (results != null && !results.isEmpty()) {
                getSession().getAppInfoDao().deleteInTx(results);
            }
        }
    }

    /**
     * Inserts a list of scan cells
     *
     * @param cells the scan cell array
     */
    public void insertScanCells(List<GroupEntity> cells) {
        // Null or empty lists are skipped. All cells are inserted in one transaction.
        if (cells != null && !cells.isEmpty()) {
            getSession().getScanCellDao().insertInTx(cells);
        }
    }

    /**
     * Gets the scan logs
     *
     * @return The scan log list
     */
    public List<InfoEntity> getScanLogs() {
        // Newest logs first, ordered by descending id.
        return getSession().getScanLogDao().queryBuilder()
                .orderDesc(DScanLogDao.Properties.Id)
                .list();
    }

    /**
     * Removes app info
     *
     * @param appKey the app key
     */
    public void deleteAppInfoByKey(String appKey) {
        if (!TextUtils.isEmpty(appKey)) {
            List<ApkRecord> results =
                    getSession().getAppInfoDao().queryBuilder()
                            .where(DAppInfoDao.Properties.AppKey.eq(appKey)).list();
            if (results != null && !results.isEmpty()) {
                getSession().getAppInfoDao().deleteInTx(results);
            }
        }
    }

    /**
     * Inserts a list of AppInfo
     *
     * @param infos the AppInfo array
     */
    public void insertAppInfos(List<ApkRecord> infos) {
        if (infos != null && !infos.isEmpty()) {
            getSession().getAppInfoDao().insertInTx(infos);
        }
    }

    /**
     * Gets the list of AppInfo
     *
     * @return The AppInfo list
     */
    public List<ApkRecord> getAppInfos() {
        // Grouped by ascending type, newest first within each type.
        return getSession().getAppInfoDao().queryBuilder()
                .orderAsc(DAppInfoDao.Properties.Type)
                .orderDesc(DAppInfoDao.Properties.Id)
                .list();
    }


    /**
     * Removes blocking numbers
     *
     * @param number the blocking number
     */
    public void deleteBlockingNumbersByNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            List<BlockingNumber> results =
                    getSession().getBlockingNumberDao().queryBuilder().where(
                            DBlockingNumberDao.Properties.Number.eq(number)).list();

            if (results != null && !results.isEmpty()) {
                getSession().getBlockingNumberDao().deleteInTx(results);
            }
        }
    }

    /**
     * Gets the list of blocking numbers
     *
     * @return The blocking number list
     */
    public List<BlockingNumber> getBlockingNumbers() {
        // Oldest first, in insertion order by ascending id.
        return getSession().getBlockingNumberDao().queryBuilder()
                .orderAsc(DBlockingNumberDao.Properties.Id)
                .list();
    }


    /**
     * Clears the AppInfo
     */
    public void clearAppInfos() {
        getSession().getAppInfoDao().deleteAll();
    }


    /**
     * Clears the scan logs
     */
    public void clearScanLogs() {
        // Removes only the logs. Cells that refer to them stay until clearScanCells is called.
        getSession().getScanLogDao().deleteAll();
    }


    /**
     * Clears the scan cells
     */
    public void clearScanCells() {
        getSession().getScanCellDao().deleteAll();
    }

    private DaoSession session;
}
