/*
 * Mutable progress record that ScanTask updates during a scan and hands out only as copies.
 */
package com.jaldano.avl.clean;

public class ScanResult {
    /**
     * Stage as set by ScanTask: 2 while scanning, 3 once finished and 4 after a stop; it stays 0
     * before scanStart.
     */
    private int stage;
    private String appName;
    private int scannedCount;
    private int totalCount;
    /**
     * Whole percent from scannedCount*100/totalCount, and 0 while the total is unknown; for
     * example, 37 of 150 gives 3700/150 = 24.
     */
    private int percent;
    /**
     * dangerCount counts level 2 results and warningCount counts level 1 results.
     */
    private int dangerCount;
    private int warningCount;
    private String path;
    /**
     * Set to 0 for installed-app scans and 1 for directory scans.
     */
    private int scanMode;

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setScannedCount(int scannedCount) {
        this.scannedCount = scannedCount;
    }

    public int getScannedCount() {
        return scannedCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public void setDangerCount(int dangerCount) {
        this.dangerCount = dangerCount;
    }

    public int getDangerCount() {
        return dangerCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Copies each field so snapshots posted to the main thread stay fixed while the scan thread
     * keeps writing to the original; the strings are shared references.
     */
    public ScanResult copy() {
        ScanResult result = new ScanResult();
        result.stage = stage;
        result.appName = appName;
        result.scannedCount = scannedCount;
        result.totalCount = totalCount;
        result.percent = percent;
        result.dangerCount = dangerCount;
        result.warningCount = warningCount;
        result.path = path;
        result.scanMode = scanMode;
        return result;
    }
}
