/*
 * Abstract base for scan components that are told about timed-out inputs through onMissedInput. It
 * holds a required EngineConfig and exposes its config and shared prefs to subclasses. Cloud
 * scanning counts as enabled whenever the config has a value for the cloud scan request URL key.
 */
package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.cloud.cache.CacheStore;

public abstract class BaseScanComponent implements MissedInputListener
{
  private final EngineConfig sdkModule;

  protected CacheStore cache;

  public BaseScanComponent(EngineConfig sdkModule)
  {
    if (sdkModule == null)
    {
      throw new IllegalArgumentException("sdkModule is null");
    }
    this.sdkModule = sdkModule;
  }

  protected final EngineConfig getConfig()
  {
    return sdkModule;
  }

  protected final boolean isCloudEnabled()
  {
    return sdkModule.getConfig().getValue("av.cloudScan.request.url") != null;
  }

  protected final SharedPrefs getPrefs()
  {
    return sdkModule.getPrefs();
  }
}
