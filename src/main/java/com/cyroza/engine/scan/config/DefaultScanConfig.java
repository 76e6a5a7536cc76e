/*
 * Starts from a DefaultScanOption and sets the scan delay to 500 ms.
 */
package com.cyroza.engine.scan.config;

import com.cyroza.engine.scanner.option.DefaultScanOption;

public class DefaultScanConfig extends ScanDelayConfig {
    public DefaultScanConfig() {
        super(new DefaultScanOption());
        resetDelay();
    }
}
