/*
 * Holds the fields of one network exchange and serialises them in format() as a single
 * "#U;"-prefixed line of 19 semicolon-separated values in a fixed order. Strings that were never
 * set print as "null" and numbers as 0.
 */
package com.cyroza.engine.conf.record;

// 一次联网 (升级或日志上传) 的记录
public final class SendRecord extends BaseRecord {
    private int step;
    /**
     * Assigned once at construction as the hex form of System.nanoTime(), for example 255 becomes
     * "ff"; there is no setter, so it stays fixed for the record.
     */
    private String requestId = Long.toHexString(System.nanoTime());
    private String code;
    private String errorMessage;
    private long startTime;
    private String sdkVersion;
    private String sdkId;
    private int networkType;
    private int eventType;
    private String url;
    private String localEngineVersion;
    private String localSigLibVersion;
    private String engineVersion;
    private String sigLibVersion;
    private long fetchEngineTime;
    private long fetchSigLibTime;
    private long updateTime;
    private long sigLibUpdateTime;
    private long duration;

    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }
    public String getRequestId() { return requestId; }
    public void setCode(String code) { this.code = code; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    /**
     * Writes the same field as setStartTime; whichever of the two is called last wins.
     */
    public void setTimestamp(long timestamp) { this.startTime = timestamp; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
    public void setSdkId(String sdkId) { this.sdkId = sdkId; }
    public void setNetworkType(int networkType) { this.networkType = networkType; }
    public void setEventType(int eventType) { this.eventType = eventType; }
    public void setUrl(String url) { this.url = url; }
    public void setLocalEngineVersion(String version) { this.localEngineVersion = version; }
    public void setLocalSigLibVersion(String version) { this.localSigLibVersion = version; }
    public void setEngineVersion(String version) { this.engineVersion = version; }
    public void setSigLibVersion(String version) { this.sigLibVersion = version; }
    public void setFetchEngineTime(long time) { this.fetchEngineTime = time; }
    public void setFetchSigLibTime(long time) { this.fetchSigLibTime = time; }
    public void setUpdateTime(long time) { this.updateTime = time; }
    public void setSigLibUpdateTime(long time) { this.sigLibUpdateTime = time; }
    public void setDuration(long duration) { this.duration = duration; }

    @Override
    public String format() {
        return "#U;" + requestId + ';' + step + ';' + code + ';' + errorMessage + ';' + startTime + ';' + sdkVersion + ';'
                + sdkId + ';' + networkType + ';' + eventType + ';' + url + ';' + localEngineVersion + ';' + localSigLibVersion + ';'
                + engineVersion + ';' + sigLibVersion + ';' + fetchEngineTime + ';' + fetchSigLibTime + ';' + updateTime + ';'
                + sigLibUpdateTime + ';' + duration;
    }
}
