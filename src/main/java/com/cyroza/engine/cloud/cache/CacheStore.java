package com.cyroza.engine.cloud.cache;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;

import java.util.List;

public abstract interface CacheStore
{
  public abstract ScanResult find(ScanInput input);
  
  public abstract void trim();
  
  public abstract void upsert(ScanResult result);
  
  public abstract void upsertAll(List results);
}
