/*
 * Maps InfoEntity objects to rows of the SCAN_LOG table for greenDAO's AbstractDao. Static
 * createTable and dropTable manage the schema, two bindValues overloads fill insert and update
 * statements, and readKey and readEntity rebuild keys and entities from a cursor row. The nine
 * columns keep one order throughout: Properties ordinal n is cursor offset n and bind index n + 1.
 * For example, TOTAL_COUNT is ordinal 4, offset + 4 and bind index 5.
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
 * DAO for table "SCAN_LOG".
 */
public class DScanLogDao extends AbstractDao<InfoEntity, Long> {

    public static final String TABLENAME = "SCAN_LOG";

    /**
     * Properties of entity InfoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is the primary key; it is a boxed Long so a new entity can have no id until it
         * is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * SCAN_TIME and DURATION are stored as text, not numbers, so ordering or comparing them in
         * a query follows string order.
         */
        public final static Property ScanTime = new Property(2, String.class, "scanTime", false, "SCAN_TIME");
        public final static Property Duration = new Property(3, String.class, "duration", false, "DURATION");
        /**
         * The four counts and RiskLevel are primitive ints, so they map to NOT NULL columns and
         * are 0 on a new entity.
         */
        public final static Property TotalCount = new Property(4, int.class, "totalCount", false, "TOTAL_COUNT");
        public final static Property SafeCount = new Property(5, int.class, "safeCount", false, "SAFE_COUNT");
        public final static Property DangerCount = new Property(6, int.class, "dangerCount", false, "DANGER_COUNT");
        public final static Property WarningCount = new Property(7, int.class, "warningCount", false, "WARNING_COUNT");
        public final static Property RiskLevel = new Property(8, int.class, "riskLevel", false, "RISK_LEVEL");
    }

    public DScanLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS, so the call does nothing when SCAN_LOG already
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SCAN_LOG\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"SCAN_TIME\" TEXT," +
                "\"DURATION\" TEXT," +
                "\"TOTAL_COUNT\" INTEGER NOT NULL," +
                "\"SAFE_COUNT\" INTEGER NOT NULL," +
                "\"DANGER_COUNT\" INTEGER NOT NULL," +
                "\"WARNING_COUNT\" INTEGER NOT NULL," +
                "\"RISK_LEVEL\" INTEGER NOT NULL );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true makes dropping a missing table a no-op instead of an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCAN_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, InfoEntity entity) {
        // A reused statement keeps its old bindings, so clearing is what turns a null name, time
        // or duration into NULL rather than a stale value.
        stmt.clearBindings();

        Long id = entity.getId();
        // Without an id, _id stays NULL and SQLite's AUTOINCREMENT picks the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String scanTime = entity.getScanTime();
        if (scanTime != null) {
            stmt.bindString(3, scanTime);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(4, duration);
        }
        // The ints are bound unconditionally because primitives are never null.
        stmt.bindLong(5, entity.getTotalCount());
        stmt.bindLong(6, entity.getSafeCount());
        stmt.bindLong(7, entity.getDangerCount());
        stmt.bindLong(8, entity.getWarningCount());
        stmt.bindLong(9, entity.getRiskLevel());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, InfoEntity entity) {
        // Both overloads must bind exactly the same columns at the same indexes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String scanTime = entity.getScanTime();
        if (scanTime != null) {
            stmt.bindString(3, scanTime);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(4, duration);
        }
        stmt.bindLong(5, entity.getTotalCount());
        stmt.bindLong(6, entity.getSafeCount());
        stmt.bindLong(7, entity.getDangerCount());
        stmt.bindLong(8, entity.getWarningCount());
        stmt.bindLong(9, entity.getRiskLevel());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Offset 0 holds _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public InfoEntity readEntity(Cursor cursor, int offset) {
        InfoEntity entity = new InfoEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, InfoEntity entity, int offset) {
        // Text columns keep NULL as null via isNull; int columns are read directly because they
        // are NOT NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setScanTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTotalCount(cursor.getInt(offset + 4));
        entity.setSafeCount(cursor.getInt(offset + 5));
        entity.setDangerCount(cursor.getInt(offset + 6));
        entity.setWarningCount(cursor.getInt(offset + 7));
        entity.setRiskLevel(cursor.getInt(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(InfoEntity entity, long rowId) {
        // After an insert, the row id from SQLite becomes the entity's id; for example, 7 for the
        // seventh row of a fresh table with no deletions.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(InfoEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(InfoEntity entity) {
        // Requires a non-null entity, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
