package com.cyroza.engine.scan.config;

import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.scan.config.flags.CategoryMask;
import com.cyroza.engine.scan.config.flags.ExtraMask;
import com.cyroza.engine.scan.config.flags.ScanFlags;
import com.cyroza.engine.scan.config.flags.TrustMask;

/**
 * Holds scan-related configuration.
 *
 * Each getter reads its own key from the backing {@link ValueSource}.
 * Missing or unparseable values fall back to a default (or null) rather
 * than throwing.
 *
 * Some getters (e.g. {@link #getTrust()}, {@link #getExtra()})
 * wrap their string value into a richer helper object.
 */
public final class ScanConfig implements ValueSource {

    private final ValueSource source;
    /**
     * Not read from the source; stays null until setEnhance is called.
     */
    private EnhanceConfig enhance;

    // ─── Construction ─────────────────────────────────────────────────────────

    public ScanConfig(ValueSource source) {
        this.source = source;
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    /**
     * Reads a String value for the given key.
     * Returns null if the key is absent or the value is not a String.
     */
    private String readString(String key) {
        // Non-String values count as absent, so every getter falls back to its default for them.
        Object value = getValue(key);
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * Reads a String value and parses it as an int.
     * Returns 0 if the key is absent, not a String, or not a valid integer.
     */
    private int readInt(String key) {
        // Only fits keys whose default is 0. Getters with another default keep their own parse so
        // that a missing or bad value gives that default.
        String value = readString(key);
        if (value == null) return 0;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ─── ValueSource delegation ───────────────────────────────────────────────

    @Override
    public Object getValue(String key) {
        return source.getValue(key);
    }

    // ─── Enhance config ───────────────────────────────────────────────────────

    public EnhanceConfig getEnhance() {
        return enhance;
    }

    public void setEnhance(EnhanceConfig enhance) {
        this.enhance = enhance;
    }

    // ─── Local scan ───────────────────────────────────────────────────────────

    /** Maximum local scan file size. Default: 30 MB. */
    public int getLocalScanMaxSize() {
        String value = readString("av.localScan.maxSize");
        if (value == null) return 30 * 1024 * 1024;
        try {
            // Configured in megabytes; "30" gives 31457280 bytes. The product is int arithmetic,
            // so values above 2047 do not fit.
            return Integer.parseInt(value) * 1024 * 1024;
        } catch (NumberFormatException e) {
            return 30 * 1024 * 1024;
        }
    }

    // ─── Engine options ───────────────────────────────────────────────────────

    /** Engine scan option flags. Default: 0. */
    public int getScanOpt() {
        return readInt("av.engineOption.scanOpt");
    }

    /** Engine category bitmask. Default: 0. */
    public int getCategory() {
        return readInt("av.engineOption.category");
    }

    // ─── Output options ───────────────────────────────────────────────────────

    /**
     * Minimum output time.
     * Default: 1.
     */
    public int getMinTime() {
        String value = readString("av.output.minTime");
        if (value == null) return 1;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Maximum output time.
     * Default: 30000.
     */
    public int getMaxTime() {
        String value = readString("av.output.maxTime");
        if (value == null) return 30000;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 30000;
        }
    }

    /**
     * Extra-output flag mask, or null if the key is absent.
     */
    public ExtraMask getExtra() {
        String value = readString("av.output.extra");
        // Absent gives null, while a present but unparseable value gives a mask with no bits;
        // callers must tell these apart.
        if (value == null) return null;
        int bits = 0;
        try {
            bits = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through with bits = 0
        }
        return new ExtraMask(bits);
    }

    // ─── Cloud scan ───────────────────────────────────────────────────────────

    /** Maximum file size allowed for cloud scanning. Default: 500 MB. */
    public int getCloudMaxSize() {
        String value = readString("av.cloudScan.maxSize");
        if (value == null) return 500 * 1024 * 1024;
        try {
            // Configured in megabytes; the default of 500 is 524288000 bytes. Values above 2047 do
            // not fit the int product.
            return Integer.parseInt(value) * 1024 * 1024;
        } catch (NumberFormatException e) {
            return 500 * 1024 * 1024;
        }
    }

    /**
     * Cloud scan availability bitmask, or null if absent.
     */
    public ScanFlags getCloudScanFlags() {
        String value = readString("av.cloudScan.available");
        // Absent gives null; an unparseable value gives flags with no bits, for which only a query
        // for 0 is true.
        if (value == null) return null;
        int bits = 0;
        try {
            bits = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through with bits = 0
        }
        return new ScanFlags(bits);
    }

    /**
     * Per-verdict cache lifetimes in milliseconds.
     *
     * All three times are configured in hours:
     *   [0] baseline — av.cloudScan.cacheTime converted to ms
     *   [1] white    — av.cloudScan.cacheTime.white,  falls back to [0] when 0
     *   [2] gray     — av.cloudScan.cacheTime.gray,   falls back to [0] when 0
     */
    public long[] getCacheTimes() {
        long[] times = new long[3];

        // The long literal makes the product long, so large hour counts do not wrap; e.g. 24 hours
        // gives 86400000 ms. A missing or bad value gives 0.
        times[0] = readInt("av.cloudScan.cacheTime") * 3600000L;

        int rawWhite = readInt("av.cloudScan.cacheTime.white");
        // Only an exact 0 inherits the baseline, whether the key is absent, unparseable or set to
        // 0. A negative value is kept and converted as it is.
        times[1] = (rawWhite == 0) ? times[0] : rawWhite * 3600000L;

        int rawGray = readInt("av.cloudScan.cacheTime.gray");
        times[2] = (rawGray == 0) ? times[0] : rawGray * 3600000L;

        return times;
    }

    /** Maximum number of records to keep in the cloud scan cache. Default: 500. */
    public int getCacheMaxRecord() {
        String value = readString("av.cloudScan.cache.maxRecord");
        if (value == null) return 500;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 500;
        }
    }

    /** Cloud scan endpoint URL, or null if absent. */
    public String getRequestUrl() {
        return readString("av.cloudScan.request.url");
    }

    /** Cloud scan credential, or null if absent. */
    public String getRequestCredential() {
        return readString("av.cloudScan.request.credential");
    }

    /** Cloud request timeout. Default: 2500. */
    public int getRequestTimeout() {
        String value = readString("av.cloudScan.request.timeout");
        if (value == null) return 2500;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 2500;
        }
    }

    /** How many times to retry a failed cloud request. Default: 2. */
    public int getRetryCount() {
        String value = readString("av.cloudScan.request.retryCount");
        if (value == null) return 2;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /** Delay between cloud request retries. Default: 500. */
    public int getRetryDelay() {
        String value = readString("av.cloudScan.request.retryDelay");
        if (value == null) return 500;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 500;
        }
    }

    /**
     * Mobile-data limit; the configured value is multiplied by 1024.
     * Default: -1024 (configured value -1).
     */
    public long getMobileDataLimit() {
        String value = readString("av.cloudScan.mobileDataLimit");
        // The default is the configured -1 already multiplied, so callers see the same value
        // whether the key is absent or set to -1.
        if (value == null) return -1024L;
        try {
            // Multiplying by 1024L widens to long before the product, so e.g. 2048 gives 2097152.
            // Any negative setting stays negative.
            return Integer.parseInt(value) * 1024L;
        } catch (NumberFormatException e) {
            return -1024L;
        }
    }

    /**
     * Cloud trust mask per verdict, or null if absent.
     *
     * Bit layout:
     *   bit 0 — BLACK
     *   bit 1 — WHITE
     *   bit 2 — GRAY / KNF
     */
    public TrustMask getTrust() {
        String value = readString("av.cloudScan.trust");
        // Absent gives null; an unparseable value gives a mask with no bits, which trusts no
        // verdict.
        if (value == null) return null;
        int bits = 0;
        try {
            bits = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through with bits = 0
        }
        return new TrustMask(bits);
    }

    /** Maximum number of files per batch cloud request. Default: 100. */
    public int getBatchLimit() {
        String value = readString("av.cloudScan.batchLimit");
        if (value == null) return 100;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /**
     * Cloud scan key-option bitmask, or null if absent.
     */
    public CategoryMask getKeyOpt() {
        String value = readString("av.cloudScan.keyOpt");
        // Absent gives null; an unparseable value gives a mask on which every accessor returns
        // false.
        if (value == null) return null;
        int bits = 0;
        try {
            bits = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // fall through with bits = 0
        }
        return new CategoryMask(bits);
    }

    // ─── Transport flags ──────────────────────────────────────────────────────

    /**
     * Whether the connection flag (bit 2, value 4) is set
     * under the sdk.http.connection key.
     */
    public boolean isHttpFlagSet() {
        // Tests bit 2 only. A missing or unparseable key reads as 0, so the result is false.
        return (readInt("sdk.http.connection") & 4) != 0;
    }
}
