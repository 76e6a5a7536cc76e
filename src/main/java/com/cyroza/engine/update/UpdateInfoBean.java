/*
 * Plain mutable holder with no validation: setters store values as given, and getters return them.
 * UpdateCheckResult's package constructor reads the two update flags, the two sizes and the two
 * versions from it.
 */
package com.cyroza.engine.update;

/**
 * 更新信息 Bean。
 * <p>存储检查更新响应中解析出的字段。
 * 引擎和特征库各有下载地址、MD5、大小、版本号和本地路径；engineUpdate 和 sigLibUpdate 默认为 true。
 */
final class UpdateInfoBean {

    /** 特征库文件 MD5。 */
    private String sigLibMd5;

    /** 特征库下载 URL。 */
    private String sigLibUrl;

    /** 引擎下载文件的本地路径。 */
    private String enginePath;

    /** 引擎文件大小。 */
    private long engineSize;

    /** 引擎是否需要更新（默认：true）。 */
    private boolean engineUpdate = true;

    /** 引擎下载 URL。 */
    private String engineUrl;

    /** 引擎文件 MD5。 */
    private String engineMd5;

    /** 特征库是否需要更新（默认：true）。 */
    private boolean sigLibUpdate = true;

    /** 引擎版本号。 */
    private String engineVersion;

    /** 特征库版本号。 */
    private String sigLibVersion;

    /** 特征库文件大小。 */
    private long sigLibSize;

    /** 特征库下载文件的本地路径。 */
    private String sigLibPath;

    /** 特征库文件类型。 */
    private String sigLibType;

    public String getEngineUrl() {
        return this.engineUrl;
    }

    /**
     * Sizes are stored as given with no range check, so any value, including a negative one,
     * passes through to UpdateCheckResult.
     */
    public void setEngineSize(long v) {
        engineSize = v;
    }

    public void setEngineUrl(String v) {
        engineUrl = v;
    }

    /**
     * Only a call passing false changes the flag from its default of true, which UpdateCheckResult
     * then reports as 0.
     */
    public void setEngineUpdate(boolean v) {
        engineUpdate = v;
    }

    public String getEngineMd5() {
        return this.engineMd5;
    }

    public void setSigLibSize(long v) {
        sigLibSize = v;
    }

    public void setEngineMd5(String v) {
        engineMd5 = v;
    }

    /**
     * As with the engine flag, leaving this unset makes UpdateCheckResult report the signature
     * library as 1.
     */
    public void setSigLibUpdate(boolean v) {
        sigLibUpdate = v;
    }

    public String getEngineVersion() {
        return this.engineVersion;
    }

    public void setEngineVersion(String v) {
        engineVersion = v;
    }

    public long getEngineSize() {
        return this.engineSize;
    }

    public void setEnginePath(String v) {
        enginePath = v;
    }

    public String getEnginePath() {
        return this.enginePath;
    }

    public void setSigLibUrl(String v) {
        sigLibUrl = v;
    }

    public boolean isEngineUpdate() {
        return this.engineUpdate;
    }

    public void setSigLibMd5(String v) {
        sigLibMd5 = v;
    }

    public String getSigLibUrl() {
        return sigLibUrl;
    }

    public void setSigLibVersion(String v) {
        sigLibVersion = v;
    }

    public String getSigLibMd5() {
        return sigLibMd5;
    }

    public void setSigLibPath(String v) {
        sigLibPath = v;
    }

    /**
     * Versions stay null until set, and UpdateCheckResult copies a null through rather than its
     * own default of "0".
     */
    public String getSigLibVersion() {
        return this.sigLibVersion;
    }

    public long getSigLibSize() {
        return sigLibSize;
    }

    public void setSigLibType(String v) {
        sigLibType = v;
    }

    public String getSigLibPath() {
        return sigLibPath;
    }

    public String getSigLibType() {
        return this.sigLibType;
    }

    public boolean isSigLibUpdate() {
        return this.sigLibUpdate;
    }

}
