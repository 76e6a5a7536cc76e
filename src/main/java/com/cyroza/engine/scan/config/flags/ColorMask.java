package com.cyroza.engine.scan.config.flags;

import com.cyroza.engine.scan.ScanVerdict;

/**
 * Bitmask controlling which application-type colors are eligible.
 *
 * Bit layout:
 *   bit 0 — allow BLACK
 *   bit 1 — allow WHITE
 *   bit 2 — allow GRAY
 */
public final class ColorMask {

    private final int bits;

    public ColorMask(int bits) {
        this.bits = bits;
    }

    /** Returns true if the supplied verdict color is allowed by this mask. */
    public boolean allows(ScanVerdict verdict) {
        boolean result;
        switch (verdict) {
            case BLACK: result = (bits & 1) != 0; break;
            case WHITE: result = (bits & 2) != 0; break;
            case GRAY:  result = (bits & 4) != 0; break;
            // Any other verdict, KNF included, is never allowed here, unlike TrustMask, which maps
            // KNF to the GRAY bit. A null verdict throws at the switch.
            default:    result = false; break;
        }
        return result;
    }
}
