/*
 * Adds a scan delay in milliseconds to ScanOption. The delay stays 0 until resetDelay sets it to
 * 500.
 */
package com.cyroza.engine.scan.config;

import com.cyroza.engine.scanner.option.ScanOption;

public class ScanDelayConfig extends ScanOption {
    private long delayMs;

    public ScanDelayConfig() {
    }

    public ScanDelayConfig(final ScanOption option) {
        super(option);
    }

    public final long getDelayMs() {
        return delayMs;
    }

    public final void resetDelay() {
        delayMs = 500;
    }
}
