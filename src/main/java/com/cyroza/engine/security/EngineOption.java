/*
 * Holds a mutable set of numeric engine limits, each -1 until set. Each setter returns this so
 * calls chain, as in new EngineOption().setApkSize(a).setDexSize(b).
 */
package com.cyroza.engine.security;

// 引擎限制选项, -1 表示未设置
public final class EngineOption {
    /**
     * The fields are public, so writing them directly has the same effect as calling the setters;
     * -1 is the only value this class treats as unset.
     */
    public long topLimit = -1;
    public long apkSize = -1;
    public long dexSize = -1;
    public long dexApiLength = -1;
    public long dexApiCount = -1;
    public long dexStringLength = -1;
    public long dexStringCount = -1;
    public long opDexSize = -1;
    public long opDexApiCount = -1;

    public EngineOption setTopLimit(long v) { topLimit = v; return this; }
    public EngineOption setApkSize(long v) { apkSize = v; return this; }
    public EngineOption setDexSize(long v) { dexSize = v; return this; }
    public EngineOption setDexApiLength(long v) { dexApiLength = v; return this; }
    public EngineOption setDexApiCount(long v) { dexApiCount = v; return this; }
    public EngineOption setDexStringLength(long v) { dexStringLength = v; return this; }
    public EngineOption setDexStringCount(long v) { dexStringCount = v; return this; }
    public EngineOption setOpDexSize(long v) { opDexSize = v; return this; }
    public EngineOption setOpDexApiCount(long v) { opDexApiCount = v; return this; }
}
