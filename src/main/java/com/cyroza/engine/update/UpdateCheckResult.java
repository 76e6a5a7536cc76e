/*
 * Public summary of an update check for the engine and the signature library, built either with
 * unset defaults or from an UpdateInfoBean.
 */
package com.cyroza.engine.update;

/**
 * 更新检查结果。
 * <p>包含引擎和特征库各自的检查状态（是否有新版本、文件大小、版本号）。
 */
public final class UpdateCheckResult {

    /** 引擎是否有新版本（1 = 是，0 = 否，-1 = 未设置）。 */
    public int engineUpdate;

    /** 引擎文件大小。 */
    public long engineSize;

    /** 引擎版本号。 */
    public String engineVersion;

    /** 特征库是否有新版本（1 = 是，0 = 否，-1 = 未设置）。 */
    public int virusLibUpdate;

    /** 特征库文件大小。 */
    public long virusLibSize;

    /** 特征库版本号。 */
    public String virusLibVersion;

    /** 默认构造函数（未设置状态）。 */
    public UpdateCheckResult() {
        // Both flags start at -1, which sets this default apart from a bean-built result, whose
        // flags are only ever 0 or 1.
        this.engineUpdate = -1;
        this.engineSize = 0L;
        this.engineVersion = "0";
        this.virusLibUpdate = -1;
        this.virusLibSize = 0L;
        this.virusLibVersion = "0";
    }

    /**
     * 从内部 {@link UpdateInfoBean} 构建结果。
     */
    UpdateCheckResult(UpdateInfoBean bean) {
        // Bean flags map true to 1 and false to 0; bean sizes and versions are copied unchanged.
        this.engineUpdate = bean.isEngineUpdate() ? 1 : 0;
        this.engineSize = bean.getEngineSize();
        this.engineVersion = bean.getEngineVersion();
        this.virusLibUpdate = bean.isSigLibUpdate() ? 1 : 0;
        this.virusLibSize = bean.getSigLibSize();
        this.virusLibVersion = bean.getSigLibVersion();
    }
}
