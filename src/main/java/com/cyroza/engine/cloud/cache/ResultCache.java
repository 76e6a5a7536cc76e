/*
 * Process-wide memory cache of scan results, held in three maps keyed by string: file results,
 * scan results, and a package map that every put also updates. Values are SoftReferences, so the
 * garbage collector may clear them, and a get then reports a miss just as for an absent key. Each
 * map has its own read/write lock: reads take the read lock, while writes and removals take the
 * write lock. CloudCache and ScanCache fill the file and scan maps and call the remove methods
 * after pruning their tables.
 */
package com.cyroza.engine.cloud.cache;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.cyroza.engine.scan.ScanResult;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ResultCache
{
  private final Map fileCache = new HashMap();
  private final ReadWriteLock fileLock = new ReentrantReadWriteLock();
  private final Map scanCache = new HashMap();
  private final ReadWriteLock scanLock = new ReentrantReadWriteLock();
  /**
   * Both put paths write here, and the package getters below read only this map.
   */
  private final Map pkgCache = new HashMap();
  private final ReadWriteLock pkgLock = new ReentrantReadWriteLock();
  private static ResultCache instance;
  
  private ResultCache() {}
  
  /**
   * Lazily created singleton; synchronized so that concurrent first calls still share one
   * instance.
   */
  public static synchronized ResultCache getInstance()
  {
    if (instance == null) {
      instance = new ResultCache();
    }
    return instance;
  }
  
  /**
   * A null or empty key returns null without taking the lock.
   */
  private static ScanResult getFromCache(String key, Map map, ReadWriteLock lock)
  {
    ScanResult result = null;
    if (!TextUtils.isEmpty(key))
    {
      lock.readLock().lock();
      SoftReference reference = (SoftReference)map.get(key);
      result = reference != null ? (ScanResult)reference.get() : null;
      lock.readLock().unlock();
    }
    return result;
  }
  
  /**
   * Example: the package map holds a live result flagged 4 under this key, and a new result
   * flagged 2 arrives. The new result goes into the given map, but the package entry is kept. A
   * new result flagged 4 always replaces the package entry.
   */
  private void putToCache(String key, ScanResult result, Map map, ReadWriteLock lock)
  {
    if ((!TextUtils.isEmpty(key)) && (result != null))
    {
      lock.writeLock().lock();
      map.put(key, new SoftReference(result));
      lock.writeLock().unlock();
      // an entry flagged 4 in the package cache is not replaced by one without that flag
      if (result.getResultFlags() != 4)
      {
        this.pkgLock.readLock().lock();
        SoftReference reference = (SoftReference)this.pkgCache.get(key);
        this.pkgLock.readLock().unlock();
        ScanResult cached = reference != null ? (ScanResult)reference.get() : null;
        if ((cached != null) && (cached.getResultFlags() == 4)) {
          return;
        }
      }
      this.pkgLock.writeLock().lock();
      this.pkgCache.put(key, new SoftReference(result));
      this.pkgLock.writeLock().unlock();
    }
  }
  
  private static void removeFromCache(List keys, Map map, ReadWriteLock lock)
  {
    if (!keys.isEmpty())
    {
      lock.writeLock().lock();
      Iterator iterator = keys.iterator();
      while (iterator.hasNext())
      {
        String key = (String)iterator.next();
        map.remove(key);
      }
      lock.writeLock().unlock();
    }
  }
  
  public final ScanResult getFile(String key)
  {
    return getFromCache(key, this.fileCache, this.fileLock);
  }
  
  /**
   * Collects keys under the read lock and removes them afterwards under the write lock, because
   * the map can't change while it is being iterated. Entries whose reference the collector has
   * already cleared are not removed here.
   */
  public final void removeExpired(long maxModifyTime)
  {
    ArrayList expiredKeys = new ArrayList();
    this.fileLock.readLock().lock();
    Iterator iterator = this.fileCache.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      ScanResult result = (ScanResult)((SoftReference)this.fileCache.get(key)).get();
      // modifyTime is the extra that CloudCache stamps on a result when it writes the row.
      if ((result != null) && (result.getLongExtra("modifyTime") <= maxModifyTime)) {
        expiredKeys.add(key);
      }
    }
    this.fileLock.readLock().unlock();
    removeFromCache(expiredKeys, this.fileCache, this.fileLock);
  }
  
  public final void putFile(String key, ScanResult result)
  {
    putToCache(key, result, this.fileCache, this.fileLock);
  }
  
  /**
   * Removes scan results whose file type differs from fileType and whose engine and library
   * versions don't both match, mirroring ScanCache.trim. Example: with fileType "1", a type 1
   * result stays even with old versions, while a type 2 result stays only if both versions match.
   */
  public final void removeOutdated(String siglibVer, String engineVer, String fileType)
  {
    ArrayList outdatedKeys = new ArrayList();
    this.scanLock.readLock().lock();
    Iterator iterator = this.scanCache.keySet().iterator();
    while (iterator.hasNext())
    {
      String key = (String)iterator.next();
      ScanResult result = (ScanResult)((SoftReference)this.scanCache.get(key)).get();
      if (result != null)
      {
        String cachedEngineVer = result.getExtra("engineVer");
        String cachedSiglibVer = result.getExtra("siglibVer");
        boolean sameFileType = fileType.equals(String.valueOf(result.getFileType()));
        boolean sameVersions = (siglibVer.equals(cachedSiglibVer)) && (engineVer.equals(cachedEngineVer));
        if ((!sameFileType) && (!sameVersions)) {
          outdatedKeys.add(key);
        }
      }
    }
    this.scanLock.readLock().unlock();
    removeFromCache(outdatedKeys, this.scanCache, this.scanLock);
  }
  
  public final ScanResult getScan(String key)
  {
    return getFromCache(key, this.scanCache, this.scanLock);
  }
  
  public final void putScan(String key, ScanResult result)
  {
    putToCache(key, result, this.scanCache, this.scanLock);
  }
  
  /**
   * The package getters return an empty string, or null for getPackageInfo, when the key is absent
   * or its reference has been cleared.
   */
  public final String getMfMd5(String key)
  {
    ScanResult result = getFromCache(key, this.pkgCache, this.pkgLock);
    return result != null ? result.getExtra("mf_md5") : "";
  }
  
  public final String getCertMd5(String key)
  {
    ScanResult result = getFromCache(key, this.pkgCache, this.pkgLock);
    return result != null ? result.getExtra("certMd5") : "";
  }
  
  public final String getNewKeyHash(String key)
  {
    ScanResult result = getFromCache(key, this.pkgCache, this.pkgLock);
    return result != null ? result.getExtra("new_keyhash") : "";
  }
  
  public final PackageInfo getPackageInfo(String key)
  {
    ScanResult result = getFromCache(key, this.pkgCache, this.pkgLock);
    return result != null ? result.getPackageInfo() : null;
  }
  
  public final String getAppName(String key)
  {
    ScanResult result = getFromCache(key, this.pkgCache, this.pkgLock);
    return result != null ? result.getDirectoryPath() : "";
  }
}
