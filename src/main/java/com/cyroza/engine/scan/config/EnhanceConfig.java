package com.cyroza.engine.scan.config;

import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.scan.config.flags.ColorMask;
import com.cyroza.engine.scan.config.flags.ScanSchedule;

/**
 * Holds "enhance scan" configuration.
 *
 * Delegates to a raw {@link ValueSource}; every getter reads its own key
 * directly from the backing source.
 *
 * Missing or unparseable keys fall back to a default rather than throwing.
 */
public final class EnhanceConfig implements ValueSource {

    /**
     * Every getter reads through this on each call, so a change in the source shows up on the next
     * read; nothing is cached here.
     */
    private final ValueSource source;

    public EnhanceConfig(ValueSource source) {
        this.source = source;
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    /**
     * Reads a String value for the given key.
     * Returns null if the key is absent or the value is not a String.
     */
    private String readString(String key) {
        // A value stored as a non-String, such as an Integer, counts as absent here, so the caller
        // gets its default.
        Object value = getValue(key);
        return (value instanceof String) ? (String) value : null;
    }

    // ─── ValueSource delegation ───────────────────────────────────────────────

    @Override
    public Object getValue(String key) {
        return source.getValue(key);
    }

    // ─── Enabled flag ─────────────────────────────────────────────────────────

    /** Whether the enhance scan is turned on. Default: false. */
    public boolean isEnabled() {
        String value = readString("av.enhance.enable");
        // Boolean.parseBoolean accepts only "true" in any letter case; every other string,
        // including "1" or "yes", gives false.
        return value != null && Boolean.parseBoolean(value);
    }

    // ─── Limits ───────────────────────────────────────────────────────────────

    /** Maximum file size (bytes) the enhance scan will look at. Default: 30 MB. */
    public int getMaxSize() {
        String value = readString("av.enhance.maxSize");
        if (value == null) return 30 * 1024 * 1024;
        try {
            // The configured value is in megabytes, e.g. "10" gives 10485760 bytes. The product is
            // int arithmetic, so only values up to 2047 fit.
            return Integer.parseInt(value) * 1024 * 1024;
        } catch (NumberFormatException e) {
            return 30 * 1024 * 1024;
        }
    }

    /** Maximum enhance scan count. Default: 0. */
    public int getMaxScan() {
        String value = readString("av.enhance.maxScan");
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Enhance scan protect time. Default: 0. */
    public int getScanProtectTime() {
        String value = readString("av.enhance.scanProtectTime");
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Maximum enhance scan time. Default: 0. */
    public int getMaxTime() {
        String value = readString("av.enhance.maxTime");
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    // ─── Packed option values ─────────────────────────────────────────────────

    /** Enhance scan option flags. Default: 0. */
    public int getScanOpt() {
        String value = readString("av.enhance.scanOpt");
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Engine category bitmask. Default: 0. */
    public int getCategory() {
        String value = readString("av.enhance.category");
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ─── Composite flag objects ───────────────────────────────────────────────

    /**
     * The enhance switch schedule, never null.
     * Falls back to the schedule "0" if the key is absent.
     */
    public ScanSchedule getSwitch() {
        String value = readString("av.enhance.switch");
        // An absent key still yields a schedule, parsed from "0", so callers never need a null
        // check. That schedule has no hour window and no flags.
        return (value != null) ? new ScanSchedule(value) : new ScanSchedule("0");
    }

    /**
     * Which application types are allowed to be enhanced, never null.
     *
     * Bit layout:
     *   bit 0 — allow BLACK
     *   bit 1 — allow WHITE
     *   bit 2 — allow GRAY
     */
    public ColorMask getAppType() {
        String value = readString("av.enhance.appType");
        // Unlike the masks in ScanConfig, an absent key here gives an all-clear mask rather than
        // null, so no type is allowed.
        if (value == null) return new ColorMask(0);
        int bits = 0;
        try {
            // An unparseable value is treated like an absent one, and no type is allowed.
            bits = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through with bits = 0
        }
        return new ColorMask(bits);
    }
}
