/*
 * Maps ApkRecord to the APP_INFO table for greenDAO. Properties fixes each field's column index
 * and name, bindValues writes an entity into a prepared statement in that order, and readEntity
 * reads a cursor row back by the same indexes. AbstractDao calls these on insert, update and load,
 * so the column order in createTable, Properties, both bindValues overloads and readEntity must
 * stay identical.
 */
package com.jaldano.avl.data.dao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_INFO".
 */
public class DAppInfoDao extends AbstractDao<ApkRecord, Long> {

    public static final String TABLENAME = "APP_INFO";

    /**
     * Properties of entity ApkRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's ordinal is its cursor offset and its bind position minus one. Ordinal 0
         * is the key, mapped to SQLite's _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The field path lives in column APP_KEY and dangerLevel in column TYPE, so raw SQL must
         * use those column names rather than the field names.
         */
        public final static Property AppKey = new Property(1, String.class, "path", false, "APP_KEY");
        public final static Property Type = new Property(2, int.class, "dangerLevel", false, "TYPE");
        public final static Property PackageName = new Property(3, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property AppName = new Property(4, String.class, "appName", false, "APP_NAME");
        public final static Property VirusName = new Property(5, String.class, "virusName", false, "VIRUS_NAME");
        public final static Property VirusDescription = new Property(6, String.class, "virusDescription", false, "VIRUS_DESCRIPTION");
        public final static Property Status = new Property(7, int.class, "status", false, "STATUS");
    }

    public DAppInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"APP_KEY\" TEXT," +
                "\"TYPE\" INTEGER NOT NULL," +
                "\"PACKAGE_NAME\" TEXT," +
                "\"APP_NAME\" TEXT," +
                "\"VIRUS_NAME\" TEXT," +
                "\"VIRUS_DESCRIPTION\" TEXT," +
                "\"STATUS\" INTEGER NOT NULL );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is absent is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ApkRecord entity) {
        // The statement is reused across entities and null fields are left unbound; clearing first
        // makes those bind as SQL NULL instead of keeping the previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving _id unbound lets SQLite choose the next autoincrement key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        // The int fields are always bound, so TYPE and STATUS never receive NULL.
        stmt.bindLong(3, entity.getDangerLevel());

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(4, packageName);
        }

        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(5, appName);
        }

        String virusName = entity.getVirusName();
        if (virusName != null) {
            stmt.bindString(6, virusName);
        }

        String virusDescription = entity.getVirusDescription();
        if (virusDescription != null) {
            stmt.bindString(7, virusDescription);
        }
        stmt.bindLong(8, entity.getStatus());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ApkRecord entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getDangerLevel());

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(4, packageName);
        }

        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(5, appName);
        }

        String virusName = entity.getVirusName();
        if (virusName != null) {
            stmt.bindString(6, virusName);
        }

        String virusDescription = entity.getVirusDescription();
        if (virusDescription != null) {
            stmt.bindString(7, virusDescription);
        }
        stmt.bindLong(8, entity.getStatus());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the key sits at the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ApkRecord readEntity(Cursor cursor, int offset) {
        // Builds a fresh entity and fills it through the overload below.
        ApkRecord entity = new ApkRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ApkRecord entity, int offset) {
        // Offsets follow the Property ordinals. Text columns are null-checked so SQL NULL stays
        // null, while TYPE and STATUS are NOT NULL and read directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDangerLevel(cursor.getInt(offset + 2));
        entity.setPackageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAppName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVirusName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVirusDescription(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStatus(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(ApkRecord entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes can find the row by
        // key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ApkRecord entity) {
        // A null entity gives a null key instead of an exception; hasKey below has no such guard.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ApkRecord entity) {
        // An entity with no id is treated as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells the base class that entities of this type may be updated after they are loaded.
        return true;
    }

}
