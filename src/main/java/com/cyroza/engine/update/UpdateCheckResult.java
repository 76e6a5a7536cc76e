package com.cyroza.engine.update;

/**
 * 更新检查结果。
 * <p>包含检查状态（是否新版本、文件大小、版本号、是否强制、时间、下载 URL）。
 */
public final class UpdateCheckResult {

    /** 是否有新版本可用（1 = 是，0 = 否，-1 = 未设置）。 */
    public int isNew;

    /** 文件大小。 */
    public long fileSize;

    /** 版本号字符串。 */
    public String version;

    /** 是否强制升级（1 = 是，0 = 否，-1 = 未设置）。 */
    public int isForce;

    /** 更新时间。 */
    public long updateTime;

    /** 下载 URL。 */
    public String url;

    /** 默认构造函数（未设置状态）。 */
    public UpdateCheckResult() {
        this.isNew = -1;
        this.fileSize = 0L;
        this.version = "0";
        this.isForce = -1;
        this.updateTime = 0L;
        this.url = "0";
    }

    /**
     * 从内部 {@link UpdateInfoBean} 构建结果。
     */
    UpdateCheckResult(UpdateInfoBean bean) {
        this.isNew = bean.isNew() ? 1 : 0;
        this.fileSize = bean.getFileSize();
        this.version = bean.getFileName();
        this.isForce = bean.isForce() ? 1 : 0;
        this.updateTime = bean.getUpdateTime();
        this.url = bean.getDownloadUrl();
    }
}
