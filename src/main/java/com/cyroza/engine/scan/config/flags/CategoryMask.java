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

    public boolean hasBit1()   { return (bits & 1)   != 0; }
    public boolean hasBit2()   { return (bits & 2)   != 0; }
    public boolean hasBit4()   { return (bits & 4)   != 0; }
    public boolean hasBit8()   { return (bits & 8)   != 0; }
    public boolean hasBit16()  { return (bits & 16)  != 0; }
    public boolean hasBit32()  { return (bits & 32)  != 0; }
    public boolean hasBit64()  { return (bits & 64)  != 0; }
    public boolean hasBit128() { return (bits & 128) != 0; }
}
