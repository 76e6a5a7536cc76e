package com.cyroza.engine.cloud.protocol;

import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.util.StringUtils;

public final class CloudQueryRecord
  extends BaseRecord
{
  private final String path;
  private final String fastHash;
  private final String packageName;
  private final String md5;
  private final String certMd5;
  private final int protocolVersion = 3;
  
  public CloudQueryRecord(String path, String packageName, String md5, String certMd5, String fastHash)
  {
    this.path = path;
    this.packageName = packageName;
    this.md5 = md5;
    this.certMd5 = certMd5;
    this.fastHash = fastHash;
  }
  
  @Override
  public final String format()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("#O;").append(this.protocolVersion).append(';').append(StringUtils.emptyIfNull(this.path)).append(';').append(StringUtils.emptyIfNull(this.packageName)).append(';').append(StringUtils.emptyIfNull(this.md5)).append(';').append(StringUtils.emptyIfNull(this.certMd5)).append(';').append(StringUtils.emptyIfNull(this.fastHash));Object[] logArgs = new Object[1];logArgs[0] = builder.toString();
    return builder.toString();
  }
}
