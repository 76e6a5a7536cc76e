/*
 * Contract for result stores: look up a scan input, prune old entries, and write one or many
 * results.
 */
package com.cyroza.engine.cloud.cache;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;

import java.util.List;

public interface CacheStore
{
  ScanResult find(ScanInput input);
  
  void trim();
  
  void upsert(ScanResult result);
  
  void upsertAll(List results);
}
