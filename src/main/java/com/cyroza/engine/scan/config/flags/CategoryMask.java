/*
 * Wraps the key-option integer that ScanConfig.getKeyOpt parses and answers one yes/no question
 * per low bit, bits 0 through 7; any higher bits are ignored.
 */
package com.cyroza.engine.scan.config.flags;

/**
 * Raw bitmask for key-option filtering.
 *
 * Each accessor tests a single bit.
 */
public final class CategoryMask {

    private final int bits;

    public CategoryMask(int bits) {
        this.bits = bits;
    }

    /**
     * Each mask is a single power of two, so a value of 33 (32 + 1) makes only hasMfMd5 and
     * hasApkMd5 true.
     */
    public boolean hasMfMd5()        { return (bits & 1)   != 0; }
    public boolean hasNewKeyHash()   { return (bits & 2)   != 0; }
    public boolean hasApkSize()      { return (bits & 4)   != 0; }
    public boolean hasApkPath()      { return (bits & 8)   != 0; }
    public boolean hasPackageName()  { return (bits & 16)  != 0; }
    public boolean hasApkMd5()       { return (bits & 32)  != 0; }
    public boolean hasVersionCode()  { return (bits & 64)  != 0; }
    public boolean hasProgramName()  { return (bits & 128) != 0; }
}
