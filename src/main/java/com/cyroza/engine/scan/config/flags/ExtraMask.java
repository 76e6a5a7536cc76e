package com.cyroza.engine.scan.config.flags;

/**
 * Bitmask of extra-output flags.
 *
 * Bit layout:
 *   bit 0 — flag 1
 *   bit 1 — flag 2
 */
public final class ExtraMask {

    private final int bits;

    public ExtraMask(int bits) {
        this.bits = bits;
    }

    /**
     * Returns true if the requested flag is set.
     *
     * Only flags 1 and 2 are supported.
     * Any other value returns false.
     */
    public boolean hasFlag(int flag) {
        // Takes the flag number, not a bit value: hasFlag(2) tests value 2, and bits from value 4
        // upward are never read.
        boolean result;
        if (flag == 1) {
            result = (bits & 1) != 0;
        } else if (flag == 2) {
            result = (bits & 2) != 0;
        } else {
            result = false;
        }
        return result;
    }
}
