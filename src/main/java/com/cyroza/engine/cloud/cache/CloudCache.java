/*
 * Persists cloud verdicts in the cloud_cache table through a ProviderClient, keyed by each file's
 * fast hash, and puts the shared in-memory ResultCache in front of that table. Lookups try memory
 * first, then the table, and copy BLACK or WHITE hits back into memory. Writes go to the table and
 * refresh memory the same way. toContentValues and find mirror each other, so a column written by
 * one must be read by the other. trim keeps the table near maxSize, which the builder fills in
 * before the cache is handed out.
 */
package com.cyroza.engine.cloud.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.core.ProviderClient;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CloudCache
  implements CacheStore
{
  final ProviderClient database;
  /**
   * Row limit used by trim; the constructor leaves it at zero, and CloudCacheBuilder.build
   * replaces any value below 100 with 500.
   */
  int maxSize;
  
  CloudCache(Context context)
  {
    this.database = new ProviderClient(context);
  }
  
  /**
   * Maps a result onto the cloud_cache columns, and several pairs don't share a name:
   * getDirectoryPath goes into app_name, getUid into version_code and getFileType into flag. find
   * reverses each of these pairs.
   */
  private static ContentValues toContentValues(ScanResult result)
  {
    ContentValues values = new ContentValues();
    values.put("path", result.getFilePath());
    values.put("pkg", result.getFileName());
    values.put("hash", result.getExtra("md5"));
    values.put("fast_hash", result.getFileHash());
    values.put("virus_name", result.getVirusName());
    values.put("danger_level", Integer.valueOf(result.getDangerLevel()));
    values.put("app_name", result.getDirectoryPath());
    values.put("cert_hash", result.getExtra("certMd5"));
    // The current UI language is stored so that find can tell whether app_name still matches the
    // device locale.
    values.put("language", AvlContext.getInstance().getResources().getConfiguration().locale.getLanguage());
    values.put("category", Integer.valueOf(result.getIntExtra("category")));
    // The same timestamp goes to the row and to the result's modifyTime extra, so
    // ResultCache.removeExpired compares in-memory copies against the cutoff that trim reads from
    // the table.
    long now = System.currentTimeMillis();
    values.put("modify_time", Long.valueOf(now));
    result.putExtra("modifyTime", String.valueOf(now));
    // Only the enum ordinal is stored, so reordering the ScanVerdict constants would change the
    // meaning of rows already saved.
    values.put("state", Integer.valueOf(result.getVerdict().ordinal()));
    values.put("apk_size", Integer.valueOf(result.getIntExtra("apk_size")));
    values.put("mf_md5", result.getExtra("mf_md5"));
    values.put("new_keyhash", result.getExtra("new_keyhash"));
    values.put("flag", Integer.valueOf(result.getFileType()));
    values.put("version_name", result.getVersionName());
    values.put("version_code", Integer.valueOf(result.getUid()));
    return values;
  }
  
  /**
   * Returns null for an empty fast hash, on a miss, or on any failure while reading the row. If
   * several rows share the hash, the first one returned wins.
   */
  @Override
  public final ScanResult find(ScanInput input)
  {
    ScanResult result = null;
    String fastHash = input.getFileHash();
    if (TextUtils.isEmpty(fastHash)) {
      return null;
    }
    ResultCache resultCache = ResultCache.getInstance();
    result = resultCache.getFile(fastHash);
    if (result != null) {
      return result;
    }
    StringBuilder selection = new StringBuilder("fast_hash=?");
    String[] args = { fastHash };
    Cursor cursor = null;
    try
    {
      cursor = this.database.query("cloud_cache", null, selection.toString(), args, null);
      if ((cursor != null) && (cursor.moveToNext()))
      {
        result = new ScanResult();
        result.setFilePath(cursor.getString(cursor.getColumnIndex("path")));
        result.setFileName(cursor.getString(cursor.getColumnIndex("pkg")));
        result.putExtra("md5", cursor.getString(cursor.getColumnIndex("hash")));
        result.setFileHash(cursor.getString(cursor.getColumnIndex("fast_hash")));
        result.setVirusName(cursor.getString(cursor.getColumnIndex("virus_name")));
        result.putExtra("certMd5", cursor.getString(cursor.getColumnIndex("cert_hash")));
        String systemLanguage = AvlContext.getInstance().getResources().getConfiguration().locale.getLanguage();
        String storedLanguage = cursor.getString(cursor.getColumnIndex("language"));
        // the stored app name is only valid for the language it was saved in
        if ((systemLanguage != null) && (systemLanguage.equals(storedLanguage))) {
          result.setDirectoryPath(cursor.getString(cursor.getColumnIndex("app_name")));
        }
        result.putExtra("category", String.valueOf(cursor.getInt(cursor.getColumnIndex("category"))));
        result.putExtra("modifyTime", String.valueOf(cursor.getLong(cursor.getColumnIndex("modify_time"))));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        // An ordinal outside ScanVerdict's range throws here, and the catch below turns that into
        // null.
        result.setVerdict(ScanVerdict.values()[state]);
        result.putExtra("apk_size", String.valueOf(cursor.getLong(cursor.getColumnIndex("apk_size"))));
        result.putExtra("mf_md5", cursor.getString(cursor.getColumnIndex("mf_md5")));
        result.putExtra("new_keyhash", cursor.getString(cursor.getColumnIndex("new_keyhash")));
        result.setFileType(cursor.getInt(cursor.getColumnIndex("flag")));
        result.setVersionName(cursor.getString(cursor.getColumnIndex("version_name")));
        result.setUid(cursor.getInt(cursor.getColumnIndex("version_code")));
      }
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (result != null) {
      // Only BLACK and WHITE verdicts are kept in memory; other verdicts are re-read from the
      // table on every lookup.
      if ((result.getVerdict() == ScanVerdict.BLACK) || (result.getVerdict() == ScanVerdict.WHITE)) {
        resultCache.putFile(fastHash, result);
      }
    }
    return result;
  }
  
  /**
   * Example: with maxSize 500 and 620 rows sorted newest first, position 500 holds the 501st
   * newest row. Deleting every row stamped at or before its time leaves at most 500 rows, or fewer
   * if several rows share that timestamp.
   */
  @Override
  public final void trim()
  {
    String[] columns = { "modify_time" };Cursor cursor = this.database.query("cloud_cache", columns, null, null, "modify_time DESC");
    if (cursor == null) {
      return;
    }
    if (cursor.getCount() <= this.maxSize)
    {
      cursor.close();
      return;
    }
    if (!cursor.moveToPosition(this.maxSize))
    {
      cursor.close();
      return;
    }
    // everything not newer than the entry at position maxSize is dropped
    long modifyTime = cursor.getLong(cursor.getColumnIndex("modify_time"));
    cursor.close();
    StringBuilder selection = new StringBuilder();
    selection.append("modify_time <= ?");
    String[] args = new String[1];args[0] = String.valueOf(modifyTime);
    this.database.delete("cloud_cache", selection.toString(), args);
    // Drops in-memory copies whose modifyTime extra is at or before the same cutoff, so memory
    // matches what the table still holds.
    ResultCache.getInstance().removeExpired(modifyTime);
  }
  
  /**
   * Writes only BLACK, WHITE, GRAY, KNF and INFO verdicts and ignores any other. Rows are matched
   * by fast_hash, and synchronized makes this method and upsertAll take turns on one instance.
   */
  @Override
  public final synchronized void upsert(ScanResult result)
  {
    if ((result.getVerdict() == ScanVerdict.BLACK) || (result.getVerdict() == ScanVerdict.WHITE) || (result.getVerdict() == ScanVerdict.GRAY) || (result.getVerdict() == ScanVerdict.KNF) || (result.getVerdict() == ScanVerdict.INFO))
    {
      String fastHash = result.getFileHash();
      StringBuilder selection = new StringBuilder();
      selection.append("fast_hash = ?");
      String[] args = new String[1];args[0] = fastHash;
      ContentValues values = toContentValues(result);
      this.database.updateByUri("cloud_cache", values, selection.toString(), args);
      if ((result.getVerdict() == ScanVerdict.BLACK) || (result.getVerdict() == ScanVerdict.WHITE)) {
        ResultCache.getInstance().putFile(fastHash, result);
      }
    }
  }
  
  /**
   * Tries each result as an update first, collects the ones that touched no row, and writes them
   * in one bulkInsert at the end. If one list holds two results with the same fast hash that isn't
   * stored yet, both miss the update and both are inserted. Null or empty input does nothing.
   */
  @Override
  public final synchronized void upsertAll(List results)
  {
    if ((results == null) || (results.isEmpty())) {
      return;
    }
    ArrayList pendingInserts = new ArrayList();
    Iterator iterator = results.iterator();
    while (iterator.hasNext())
    {
      ScanResult result = (ScanResult)iterator.next();
      if ((result.getVerdict() == ScanVerdict.BLACK) || (result.getVerdict() == ScanVerdict.WHITE) || (result.getVerdict() == ScanVerdict.GRAY) || (result.getVerdict() == ScanVerdict.KNF) || (result.getVerdict() == ScanVerdict.INFO))
      {
        String fastHash = result.getFileHash();
        StringBuilder selection = new StringBuilder();
        selection.append("fast_hash = ?");
        String[] args = new String[1];
        args[0] = fastHash;
        ContentValues values = toContentValues(result);
        if (this.database.update("cloud_cache", values, selection.toString(), args) <= 0) {
          pendingInserts.add(values);
        }
        if ((result.getVerdict() == ScanVerdict.BLACK) || (result.getVerdict() == ScanVerdict.WHITE)) {
          ResultCache.getInstance().putFile(fastHash, result);
        }
      }
    }
    if (pendingInserts.isEmpty()) {
      return;
    }
    this.database.bulkInsert("cloud_cache", (ContentValues[])pendingInserts.toArray(new ContentValues[pendingInserts.size()]));
  }
}
