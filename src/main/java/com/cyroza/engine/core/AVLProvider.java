/*
 * Serves a ContentProvider over the SQLite file "avl_cache.db", which holds two tables. The first
 * URI path segment picks the table, and every operation goes through table(), which rejects any
 * other name. The helper is only built in onCreate; the database itself opens lazily on the first
 * query or write. update also works as an upsert: when the URI ends in 10001 and no row matched,
 * the values are inserted instead.
 */
package com.cyroza.engine.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

// SDK 的扫描缓存: content://<包名>.AVLprovider/scan_cache 与 cloud_cache; 对 .../<表>/10001 的 update 为 upsert
public final class AVLProvider extends ContentProvider {
    /**
     * These schemas run only when the database file is first created, and IF NOT EXISTS makes a
     * rerun harmless. Editing a column here does not change an existing database, because the
     * version stays 1 and onUpgrade does nothing.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS scan_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT, path TEXT, "
                    + "fast_hash TEXT, hash TEXT, lib_ver TEXT, engine_ver TEXT, virus_name TEXT, scan_hash TEXT, "
                    + "app_name TEXT, cert_hash TEXT, language TEXT, flag INTEGER, version_name TEXT, version_code INTEGER)",
            "CREATE TABLE IF NOT EXISTS cloud_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, pkg TEXT, "
                    + "hash TEXT, fast_hash TEXT, virus_name TEXT, danger_level INTEGER, app_name TEXT, cert_hash TEXT, "
                    + "language TEXT, category INTEGER, modify_time INTEGER, state INTEGER, apk_size INTEGER, mf_md5 TEXT, "
                    + "new_keyhash TEXT, flag INTEGER, version_name TEXT, version_code INTEGER)"};
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1. SQLiteOpenHelper creates or opens the file only when getReadableDatabase or
        // getWritableDatabase is called, so returning true here does no disk work.
        helper = new SQLiteOpenHelper(getContext(), "avl_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL(table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Maps a URI such as .../scan_cache/5 to "scan_cache". A URI with no path segments fails with
     * IndexOutOfBoundsException before the name check runs.
     */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!"scan_cache".equals(table) && !"cloud_cache".equals(table)) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no grouping or having clause; selectionArgs are bound by SQLite rather than
        // pasted into the SQL.
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLite insert returns -1 on failure, which is reported as null. Otherwise the row id is
        // appended, for example .../cloud_cache/42.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        // All rows share one transaction and commit together. A row whose insert returns -1 is
        // only left out of the count. An exception skips setTransactionSuccessful, so
        // endTransaction rolls back every row.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table(uri), null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int rows = db.update(table(uri), values, selection, selectionArgs);
        // With a path such as .../scan_cache/10001 and a selection that matches nothing, the
        // values are inserted and 1 is returned, or 0 if the insert fails. The selection is not
        // applied to the insert, so the new row holds only the given values. Any other URI returns
        // the plain update count.
        if (rows <= 0 && "10001".equals(uri.getLastPathSegment())) {
            rows = db.insert(table(uri), null, values) >= 0 ? 1 : 0;
        }
        return rows;
    }

}
