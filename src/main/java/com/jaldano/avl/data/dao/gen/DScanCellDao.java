/*
 * Maps GroupEntity objects to rows of the SCAN_CELL table for greenDAO's AbstractDao. createTable
 * and dropTable manage the schema, the bindValues pair writes fields into insert and update
 * statements, and readKey and readEntity turn a cursor row back into a key or an entity. The
 * Properties ordinals, the CREATE TABLE column order, the 1-based bind indexes and the 0-based
 * cursor offsets must all line up, so a new column goes in the same place in each.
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
 * DAO for table "SCAN_CELL".
 */
public class DScanCellDao extends AbstractDao<GroupEntity, Long> {

    public static final String TABLENAME = "SCAN_CELL";

    /**
     * Properties of entity GroupEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the only primary key and is read at offset + 0 in readKey and readEntity;
         * each ordinal equals its cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The property is named recordId but the column is SCAN_ID, so queries use ScanId while
         * the entity uses getRecordId and setRecordId.
         */
        public final static Property ScanId = new Property(1, long.class, "recordId", false, "SCAN_ID");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property DangerLevel = new Property(3, int.class, "dangerLevel", false, "DANGER_LEVEL");
        public final static Property VirusName = new Property(4, String.class, "virusName", false, "VIRUS_NAME");
        public final static Property VirusDescription = new Property(5, String.class, "virusDescription", false, "VIRUS_DESCRIPTION");
    }

    public DScanCellDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists fails with an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Columns backed by primitive fields are NOT NULL; the text columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"SCAN_CELL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"SCAN_ID\" INTEGER NOT NULL," +
                "\"PATH\" TEXT," +
                "\"DANGER_LEVEL\" INTEGER NOT NULL," +
                "\"VIRUS_NAME\" TEXT," +
                "\"VIRUS_DESCRIPTION\" TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCAN_CELL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupEntity entity) {
        // Clearing matters because the statement is reused: a null field skips its bind, and
        // without the clear it would keep the previous entity's value instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id unbound, so SQLite stores NULL and AUTOINCREMENT assigns the next
        // row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
        stmt.bindLong(4, entity.getDangerLevel());

        String virusName = entity.getVirusName();
        if (virusName != null) {
            stmt.bindString(5, virusName);
        }

        String virusDescription = entity.getVirusDescription();
        if (virusDescription != null) {
            stmt.bindString(6, virusDescription);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getRecordId());

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
        stmt.bindLong(4, entity.getDangerLevel());

        String virusName = entity.getVirusName();
        if (virusName != null) {
            stmt.bindString(5, virusName);
        }

        String virusDescription = entity.getVirusDescription();
        if (virusDescription != null) {
            stmt.bindString(6, virusDescription);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public GroupEntity readEntity(Cursor cursor, int offset) {
        GroupEntity entity = new GroupEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Primitive columns are read without an isNull check, which the NOT NULL constraints
        // allow.
        entity.setRecordId(cursor.getLong(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDangerLevel(cursor.getInt(offset + 3));
        entity.setVirusName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVirusDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(GroupEntity entity, long rowId) {
        // Writes the generated id back after an insert; for example, rowId 42 makes getId() return
        // 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(GroupEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(GroupEntity entity) {
        // Unlike getKey, this dereferences the entity, so the entity must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
