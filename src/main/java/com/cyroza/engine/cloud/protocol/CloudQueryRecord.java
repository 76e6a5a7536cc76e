/*
 * Builds a semicolon-separated cloud query line that starts with "#O;" and the fixed protocol
 * version 3. It continues with type, md5, virus name, elapsed time and time, each passed through
 * StringUtils.emptyIfNull.
 */
package com.cyroza.engine.cloud.protocol;

import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.util.StringUtils;

public final class CloudQueryRecord
  extends BaseRecord
{
  private final String type;
  private final String time;
  private final String md5;
  private final String virusName;
  private final String elapsedMs;
  private final int protocolVersion = 3;
  
  public CloudQueryRecord(String type, String md5, String virusName, String elapsedMs, String time)
  {
    this.type = type;
    this.md5 = md5;
    this.virusName = virusName;
    this.elapsedMs = elapsedMs;
    this.time = time;
  }
  
  @Override
  public final String format()
  {
    StringBuilder builder = new StringBuilder();
    // Example: type "a", md5 "b", virus name "v", elapsed "15" and time "t" produce
    // "#O;3;a;b;v;15;t".
    builder.append("#O;").append(this.protocolVersion).append(';').append(StringUtils.emptyIfNull(this.type)).append(';').append(StringUtils.emptyIfNull(this.md5)).append(';').append(StringUtils.emptyIfNull(this.virusName)).append(';').append(StringUtils.emptyIfNull(this.elapsedMs)).append(';').append(StringUtils.emptyIfNull(this.time));
    return builder.toString();
  }
}
