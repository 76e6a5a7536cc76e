package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.d.a.cache.CacheStore;

public abstract class BaseScanComponent implements MissedInputListener
{
  private final EngineConfig sdkModule;

  protected CacheStore cacheStore;

  public BaseScanComponent(EngineConfig sdkModule)
  {
    if (sdkModule == null)
    {
      throw new IllegalArgumentException("sdkModule is null");
    }
    this.sdkModule = sdkModule;
  }

  protected final EngineConfig getSdkModule()
  {
    return sdkModule;
  }

  protected final boolean isEnabled()
  {
    return sdkModule.getManager().getOptions().isEnabled();
  }

  protected final SharedPrefs getSharedPrefs()
  {
    return sdkModule.getPrefs();
  }
}
