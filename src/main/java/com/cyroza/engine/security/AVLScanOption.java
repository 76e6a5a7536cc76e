/*
 * Holds three integer scan settings and packs them into a single long for the engine, or into a
 * hex id without the log setting for use as a cache key.
 */
package com.cyroza.engine.security;

// 引擎扫描选项: 扫描选项位、病毒类别掩码、日志选项 (第 2 位为打开日志)
public final class AVLScanOption {
    private int scanOpt;
    private int category;
    private int scanLogOption;

    public void setScanOpt(int scanOpt) {
        this.scanOpt = scanOpt;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getScanLogOption() {
        return scanLogOption;
    }

    public void setScanLogOption(int scanLogOption) {
        this.scanLogOption = scanLogOption;
    }

    // 交给引擎的选项值
    public long getNativeOption() {
        // Category goes into bits 32 to 63, the low 16 bits of scanOpt into bits 8 to 23, and the
        // low byte of the log option into bits 0 to 7. For example, category 1, scanOpt 3 and log
        // 2 give 0x100000302.
        return ((long) category << 32) | ((scanOpt & 0xffffL) << 8) | (scanLogOption & 0xff);
    }

    // 标识影响结果的选项 (不含日志选项), 扫描缓存以它为键
    public String getOptionId() {
        // Uses the same category position, but scanOpt sits unshifted and there is no log byte, so
        // changing only the log option keeps the id. For example, category 1 and scanOpt 3 give
        // "100000003".
        return Long.toHexString(((long) category << 32) | (scanOpt & 0xffffL));
    }

    /**
     * Alias for getOptionId.
     */
    public String getHash() {
        return getOptionId();
    }
}
