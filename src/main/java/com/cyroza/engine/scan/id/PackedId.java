/*
 * Splits a non-negative long into its last eight decimal digits and the rest, and toLong joins
 * them back: 1234567890123 gives low 67890123 and high 12345.
 */
package com.cyroza.engine.scan.id;

public final class PackedId {
    private int low;
    private int high;

    public PackedId(long packedId) {
        // A negative value leaves both parts 0.
        if (packedId >= 0L) {
            // 8-digit id
            this.low = (int) (packedId % 100000000L);

            // the rest of the long
            this.high = (int) (packedId / 100000000L);
        }
    }


    public final int getLow() {
        return this.low;
    }

    public final void setLow(int low) {
        this.low = low;
    }

    public final int getHigh() {
        return this.high;
    }

    public final void setHigh(int high) {
        this.high = high;
    }

    public final long toLong() {
        return (this.high * 100000000L) + this.low;
    }
}
