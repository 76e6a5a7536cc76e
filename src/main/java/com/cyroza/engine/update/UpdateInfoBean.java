package com.cyroza.engine.update;

/**
 * 更新信息 Bean。
 * <p>存储检查更新响应中解析出的字段。
 * isNew 和 isForce 默认为 true。
 */
final class UpdateInfoBean {

    /** 包名。 */
    private String packageName;

    /** SDK 版本。 */
    private String sdkVersion;

    /** 升级包 MD5。 */
    private String fileMd5;

    /** 下载文件大小。 */
    private long fileSize;

    /** 是否有新版本（默认：true）。 */
    private boolean isNew = true;

    /** 版本号字符串。 */
    private String version;

    /** 实际下载 URL。 */
    private String realUpdateUrl;

    /** 是否强制升级（默认：true）。 */
    private boolean isForce = true;

    /** 文件名。 */
    private String fileName;

    /** 下载 URL。 */
    private String downloadUrl;

    /** 更新时间。 */
    private long updateTime;

    /** 备注信息。 */
    private String note;

    /** 描述信息。 */
    private String description;

    public String getVersion() {
        return this.version;
    }

    public void setFileSize(long v) {
        fileSize = v;
    }

    public void setVersion(String v) {
        version = v;
    }

    public void setNew(boolean v) {
        isNew = v;
    }

    public String getRealUpdateUrl() {
        return this.realUpdateUrl;
    }

    public void setUpdateTime(long v) {
        updateTime = v;
    }

    public void setRealUpdateUrl(String v) {
        realUpdateUrl = v;
    }

    public void setForce(boolean v) {
        isForce = v;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String v) {
        fileName = v;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileMd5(String v) {
        fileMd5 = v;
    }

    public String getFileMd5() {
        return this.fileMd5;
    }

    public void setSdkVersion(String v) {
        sdkVersion = v;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setPackageName(String v) {
        packageName = v;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setDownloadUrl(String v) {
        downloadUrl = v;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setNote(String v) {
        note = v;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setDescription(String v) {
        description = v;
    }

    public String getNote() {
        return note;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isForce() {
        return this.isForce;
    }

}
