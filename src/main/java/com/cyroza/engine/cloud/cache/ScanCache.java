/*
 * Stores local scan results in the scan_cache table, keyed by fast hash plus scan hash and tagged
 * with the engine and signature-library versions that produced them. BLACK, GRAY and WHITE results
 * are also mirrored in ResultCache's scan map. find checks memory first, then the table, and
 * applies the same rule in both places: the scan hash must match, and the versions must match as
 * well unless the input's query_cache_type is 1. trim relies on the versions set on this instance,
 * so ScanCacheBuilder requires both before build returns.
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

import java.util.List;

public final class ScanCache implements CacheStore {
    final ProviderClient database;
    /**
     * Current engine and library versions; trim deletes rows tagged with any other pair. They are
     * set through the builder or the setters below.
     */
    String engineVer;
    String siglibVer;

    ScanCache(Context context) {
        this.database = new ProviderClient(context);
    }

    /**
     * Returns null when the input is null, when any of the fast hash, scan hash, engine version or
     * library version is empty, on a miss, or when the query fails. Hits carry the input's
     * ignore-cache flag.
     */
    @Override
    public final ScanResult find(ScanInput scanInput) {
        if (scanInput == null) {
            return null;
        }
        String fileHash = scanInput.getFileHash();
        String scanHash = scanInput.getExtra("scanHash");
        String engineVer = scanInput.getExtra("engineVer");
        String siglibVer = scanInput.getExtra("siglibVer");
        if (TextUtils.isEmpty(fileHash) || TextUtils.isEmpty(scanHash) ||
                TextUtils.isEmpty(engineVer) || TextUtils.isEmpty(siglibVer)) {
            return null;
        }
        int queryCacheType =
                scanInput.getIntExtra("query_cache_type");

        ResultCache resultCache = ResultCache.getInstance();
        // Memory is keyed by fast hash alone, so a hit is used only after its scan hash, and the
        // versions when required, have been checked against the input.
        ScanResult scanResult = resultCache.getScan(fileHash);
        if (scanResult != null) {
            if (!scanHash.equals(scanResult.getExtra("scanHash"))) {
                scanResult = null;
            } else {
                // query type 1 accepts results from any engine or signature library version
                if (queryCacheType != 1) {
                    String engineVerCache = scanResult.getExtra("engineVer");
                    String siglibVerCache = scanResult.getExtra("siglibVer");
                    if (!engineVer.equals(engineVerCache) ||
                            !siglibVer.equals(siglibVerCache)) {
                        scanResult = null;
                    }
                }
            }
        }
        boolean isIgnoreCache = scanInput.isIgnoreCache();
        if (scanResult != null) {
            scanResult.setIgnoreCache(isIgnoreCache);
            return scanResult;
        }
        // Example: type 1 builds "fast_hash = ? AND scan_hash = ?" with two arguments. Any other
        // type appends "AND engine_ver = ? AND lib_ver = ?" and uses four arguments, in the same
        // order as the placeholders.
        QueryArgs queryArgs = new QueryArgs();
        StringBuilder value = new StringBuilder(40);
        value.append("fast_hash").append(" = ? AND ")
                .append("scan_hash");
        if (queryCacheType == 1) {
            value.append(" = ?");
            queryArgs.setArgs(new String[]{fileHash, scanHash});
        } else {
            value.append(" = ? AND ")
                    .append("engine_ver").append(" = ? AND ")
                    .append("lib_ver").append(" = ?");
            queryArgs.setArgs(new String[]{fileHash, scanHash, engineVer, siglibVer});
        }
        queryArgs.setSelection(value.toString());
        Cursor cursor = null;
        try {
            cursor = this.database.query("scan_cache", null, queryArgs.getSelection(),
                    queryArgs.getArgs(), null);
            if (cursor != null && cursor.moveToNext()) {
                scanResult = new ScanResult();
                scanResult.setFileName(cursor.getString(cursor.getColumnIndex("pkg")));
                scanResult.setFilePath(cursor.getString(cursor.getColumnIndex("path")));
                scanResult.setFileHash(cursor.getString(cursor.getColumnIndex("fast_hash")));
                scanResult.putExtra("md5", cursor.getString(cursor.getColumnIndex("hash")));
                scanResult.putExtra("siglibVer", cursor.getString(cursor.getColumnIndex("lib_ver")));
                scanResult.putExtra("engineVer", cursor.getString(cursor.getColumnIndex("engine_ver")));
                scanResult.setVirusName(cursor.getString(cursor.getColumnIndex("virus_name")));
                scanResult.putExtra("scanHash", cursor.getString(cursor.getColumnIndex("scan_hash")));
                scanResult.putExtra("certMd5", cursor.getString(cursor.getColumnIndex("cert_hash")));
                String language = cursor.getString(cursor.getColumnIndex("language"));

                String systemLang = AvlContext.getInstance().getResources().getConfiguration().locale.getLanguage();
                // the stored app name is only valid for the language it was saved in
                if (null != systemLang && systemLang.equals(language)) {
                    scanResult.setDirectoryPath(cursor.getString(cursor.getColumnIndex("app_name")));
                }
                scanResult.setFileType(cursor.getInt(cursor.getColumnIndex("flag")));
                // The library version is exposed a second time under scanned_siglib_version, next
                // to siglibVer.
                scanResult.putExtra("scanned_siglib_version", cursor.getString(cursor.getColumnIndex("lib_ver")));
                scanResult.setVersionName(cursor.getString(cursor.getColumnIndex("version_name")));
                scanResult.setUid(cursor.getInt(cursor.getColumnIndex("version_code")));
            }
        } catch (Exception ex) {
            // a failed query is treated as a cache miss
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (scanResult == null) {
            return null;
        }
        scanResult.setIgnoreCache(isIgnoreCache);
        // Only BLACK, GRAY and WHITE results are copied into memory.
        if (scanResult.getVerdict() == ScanVerdict.BLACK ||
                scanResult.getVerdict() == ScanVerdict.GRAY ||
                scanResult.getVerdict() == ScanVerdict.WHITE) {
            resultCache.putScan(fileHash, scanResult);
        }
        return scanResult;
    }

    /**
     * Deletes rows whose library or engine version differs from this instance's and whose flag
     * isn't 1, then drops the matching memory entries. Example: with current versions A/B, a row
     * tagged A/C with flag 2 is deleted, while the same row with flag 1 stays. Both versions are
     * bound as query arguments, so they must be set.
     */
    @Override
    public final void trim() {
        String selection = new StringBuilder(28).append("( ")
                .append("lib_ver").append(" <> ? OR ")
                .append("engine_ver").append(" <> ? ) AND ")
                .append("flag").append(" <> ?").toString();
        String[] args = new String[]{this.siglibVer, this.engineVer, "1"};
        this.database.delete("scan_cache", selection, args);
        ResultCache resultCache = ResultCache.getInstance();
        resultCache.removeOutdated(this.siglibVer, this.engineVer, "1");
    }

    /**
     * Updates the row that matches the fast hash and scan hash, and inserts a new row when no row
     * changed. Unlike CloudCache, this writes every verdict. synchronized stops two calls for the
     * same key on this instance from both seeing zero updated rows and both inserting.
     */
    @Override
    public final synchronized void upsert(ScanResult scanResult) {
        String hash = scanResult.getFileHash();
        String scanHash = scanResult.getExtra("scanHash");

        StringBuilder value = new StringBuilder();
        value.append("fast_hash").append(" = ?").append(" AND ")
                .append("scan_hash").append(" = ?");
        String selection = value.toString();
        String[] args = new String[]{hash, scanHash};

        ContentValues values = new ContentValues();
        values.put("pkg", scanResult.getFileName());
        values.put("path", scanResult.getFilePath());
        values.put("fast_hash", scanResult.getFileHash());
        values.put("hash", scanResult.getExtra("md5"));
        values.put("lib_ver", scanResult.getExtra("siglibVer"));
        values.put("engine_ver", scanResult.getExtra("engineVer"));
        values.put("virus_name", scanResult.getVirusName());
        values.put("scan_hash", scanResult.getExtra("scanHash"));
        values.put("app_name", scanResult.getDirectoryPath());
        values.put("cert_hash", scanResult.getExtra("certMd5"));
        String language = AvlContext.getInstance().getResources().getConfiguration().locale.getLanguage();
        values.put("language", language);

        values.put("flag", scanResult.getFileType());
        values.put("version_name", scanResult.getVersionName());
        values.put("version_code", scanResult.getUid());
        int rows = this.database.update("scan_cache", values, selection, args);
        if (rows <= 0) {
            this.database.insert("scan_cache", values);
        }

        // Memory keeps only BLACK, WHITE and GRAY results, the same set that find stores.
        if (scanResult.getVerdict() == ScanVerdict.BLACK ||
                scanResult.getVerdict() == ScanVerdict.WHITE ||
                scanResult.getVerdict() == ScanVerdict.GRAY) {
            ResultCache resultCache = ResultCache.getInstance();
            resultCache.putScan(hash, scanResult);
        }
    }

    @Override
    public final void upsertAll(List results) {
    }

    /**
     * Changes the versions the next trim compares against; find instead uses the versions carried
     * by each input.
     */
    public final void setEngineVer(String engineVer) {
        this.engineVer = engineVer;
    }

    public final void setSiglibVer(String siglibVer) {
        this.siglibVer = siglibVer;
    }
}
