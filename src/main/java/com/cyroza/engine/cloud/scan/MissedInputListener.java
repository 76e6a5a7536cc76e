package com.cyroza.engine.cloud.scan;

import com.cyroza.engine.scan.ScanInput;

public abstract interface MissedInputListener
{
  public abstract void onMissedInput(ScanInput input);
}
