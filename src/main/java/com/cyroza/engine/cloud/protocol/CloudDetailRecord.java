/*
 * Formats a detail record line: "#D;", the base header, ";O;;", the package name, ten semicolons,
 * then the file size. String concatenation writes a null field as the text "null".
 */
package com.cyroza.engine.cloud.protocol;

import com.cyroza.engine.conf.record.BaseRecord;

public final class CloudDetailRecord
  extends BaseRecord
{
  private final String fileSize;
  private final String packageName;
  
  public CloudDetailRecord(String packageName, String fileSize)
  {
    this.packageName = packageName;
    this.fileSize = fileSize;
  }
  
  @Override
  public final String format()
  {
    return "#D;" + getRecordHeader() + ";O;;" + this.packageName + ";;;;;;;;;;" + this.fileSize;
  }
}
