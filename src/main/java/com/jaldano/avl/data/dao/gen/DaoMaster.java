/*
 * Sets up the greenDAO schema for four entity tables. The constructor registers each DAO class,
 * which fills the inherited daoConfigMap, and newSession hands that shared map to a DaoSession.
 * The static helpers create or drop all four tables. OpenHelper creates them when the database is
 * first made, and DevOpenHelper rebuilds them whenever the schema version rises.
 */
package com.jaldano.avl.data.dao.gen;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the base class and the open helper, so raising it makes DevOpenHelper drop
     * and recreate every table.
     */
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DScanLogDao.class);
        registerDaoClass(DScanCellDao.class);
        registerDaoClass(DAppInfoDao.class);
        registerDaoClass(DBlockingNumberDao.class);
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        DScanLogDao.createTable(db, ifNotExists);
        DScanCellDao.createTable(db, ifNotExists);
        DAppInfoDao.createTable(db, ifNotExists);
        DBlockingNumberDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false emits a plain CREATE TABLE, which errors if a table already exists;
            // onCreate only runs on a fresh database.
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping with ifExists true tolerates tables that are already gone, and onCreate
            // then rebuilds them empty, so every stored row is lost.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DScanLogDao.dropTable(db, ifExists);
        DScanCellDao.dropTable(db, ifExists);
        DAppInfoDao.dropTable(db, ifExists);
        DBlockingNumberDao.dropTable(db, ifExists);
    }

    public DaoSession newSession() {
        // Session scope makes a session return one object per primary key.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
