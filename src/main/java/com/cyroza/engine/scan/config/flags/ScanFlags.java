package com.cyroza.engine.scan.config.flags;

/**
 * Bitmask of cloud scan availability flags.
 *
 * A query for 0 is true only when no bit is set; queries for 1, 2, 4, 8
 * and 16 test the matching bit.
 */
public final class ScanFlags {

    private final int bits;

    public ScanFlags(int bits) {
        this.bits = bits;
    }

    public boolean hasFlag(int val) {
        boolean result;
        switch (val) {
            case 1:  result = (bits & 1)  != 0; break;
            case 2:  result = (bits & 2)  != 0; break;
            case 4:  result = (bits & 4)  != 0; break;
            case 8:  result = (bits & 8)  != 0; break;
            case 16: result = (bits & 16) != 0; break;
            // True only when the whole mask is 0, so bits above 16 also make it false even though
            // no other query reads them.
            case 0:  result = (bits == 0); break;
            default: result = false; break;
        }
        return result;
    }
}
