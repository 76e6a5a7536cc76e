/*
 * Builds the per-session set of DAOs for the four tables from the config map that DaoMaster
 * registered. Each config is cloned before its identity scope is set, so sessions made from one
 * DaoMaster keep separate entity caches. Each DAO is then registered under its entity class, so
 * the session's generic entity calls reach the right table.
 */
package com.jaldano.avl.data.dao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig scanLogDaoConfig;
    private final DaoConfig scanCellDaoConfig;
    private final DaoConfig appInfoDaoConfig;
    private final DaoConfig blockingNumberDaoConfig;

    private final DScanLogDao scanLogDao;
    private final DScanCellDao scanCellDao;
    private final DAppInfoDao appInfoDao;
    private final DBlockingNumberDao blockingNumberDao;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // get returns null for a DAO class DaoMaster did not register, and the clone call then
        // throws, so both lists must name the same classes.
        scanLogDaoConfig = daoConfigMap.get(DScanLogDao.class).clone();
        scanLogDaoConfig.initIdentityScope(type);

        scanCellDaoConfig = daoConfigMap.get(DScanCellDao.class).clone();
        scanCellDaoConfig.initIdentityScope(type);

        appInfoDaoConfig = daoConfigMap.get(DAppInfoDao.class).clone();
        appInfoDaoConfig.initIdentityScope(type);

        blockingNumberDaoConfig = daoConfigMap.get(DBlockingNumberDao.class).clone();
        blockingNumberDaoConfig.initIdentityScope(type);

        scanLogDao = new DScanLogDao(scanLogDaoConfig, this);
        scanCellDao = new DScanCellDao(scanCellDaoConfig, this);
        appInfoDao = new DAppInfoDao(appInfoDaoConfig, this);
        blockingNumberDao = new DBlockingNumberDao(blockingNumberDaoConfig, this);

        // Entity names differ from DAO names: InfoEntity maps to DScanLogDao, GroupEntity to
        // DScanCellDao, and ApkRecord to DAppInfoDao.
        registerDao(InfoEntity.class, scanLogDao);
        registerDao(GroupEntity.class, scanCellDao);
        registerDao(ApkRecord.class, appInfoDao);
        registerDao(BlockingNumber.class, blockingNumberDao);
    }

    public DScanLogDao getScanLogDao() {
        return scanLogDao;
    }

    public DScanCellDao getScanCellDao() {
        return scanCellDao;
    }

    public DAppInfoDao getAppInfoDao() {
        return appInfoDao;
    }

    public DBlockingNumberDao getBlockingNumberDao() {
        return blockingNumberDao;
    }

}
