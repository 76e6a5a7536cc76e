package com.cyroza.engine.scan.config.flags;

import com.cyroza.engine.scan.ScanVerdict;

/**
 * Bitmask controlling which cloud verdict types are trusted.
 *
 * Bit layout:
 *   bit 0 — BLACK
 *   bit 1 — WHITE
 *   bit 2 — GRAY / KNF
 */
public final class TrustMask {

    private final int bits;

    public TrustMask(int bits) {
        this.bits = bits;
    }

    /**
     * Returns true if the given verdict is allowed by this mask.
     * KNF is mapped to the GRAY bit.
     */
    public boolean allows(ScanVerdict verdict) {
        boolean result;
        switch (verdict) {
            case BLACK: result = (bits & 1) != 0; break;
            case WHITE: result = (bits & 2) != 0; break;
            // KNF falls through to the GRAY case, so one bit governs both. A null verdict throws
            // at the switch rather than returning false.
            case KNF:
            case GRAY:  result = (bits & 4) != 0; break;
            default:    result = false; break;
        }
        return result;
    }
}
