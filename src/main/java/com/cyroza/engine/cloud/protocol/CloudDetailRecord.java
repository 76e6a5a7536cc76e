package com.cyroza.engine.cloud.protocol;

import com.cyroza.engine.conf.record.BaseRecord;

public final class CloudDetailRecord
  extends BaseRecord
{
  private final String path;
  private final String packageName;
  
  public CloudDetailRecord(String packageName, String path)
  {
    this.packageName = packageName;
    this.path = path;
  }
  
  @Override
  public final String format()
  {
    return "#D;" + getRecordHeader() + ";O;;" + this.packageName + ";;;;;;;;;;" + this.path;
  }
}
