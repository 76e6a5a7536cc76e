/*
 * Gets ScanTask's file-hash map of WHITE and BLACK results, which may be empty.
 */
package com.cyroza.engine.cloud.scan;

import java.util.Map;

public interface ScanResultListener {

    void onResults(Map result);
}
