/*
 * Mutable holder for one SCAN_LOG row. The DAO copies each field into statement bindings and back
 * from cursor columns, and the scan-log screen reads the name, time, counts and duration to render
 * a list row.
 */
package com.jaldano.avl.data.dao.gen;

/**
 * Entity mapped to table "SCAN_LOG": one scan log.
 */
public class InfoEntity {

    /**
     * Null until the row is inserted; the DAO then stores the generated id here.
     */
    private Long id;
    private String name;
    /**
     * Kept as preformatted text, not a timestamp, so it is displayed exactly as stored.
     */
    private String scanTime;
    private String duration;
    /**
     * The four counts are primitive, so an unset count is 0 rather than null.
     */
    private int totalCount;
    private int safeCount;
    private int dangerCount;
    private int warningCount;
    /**
     * Persisted in RISK_LEVEL; it is 0 until set.
     */
    private int riskLevel;

    public InfoEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSafeCount() {
        return safeCount;
    }

    public void setSafeCount(int safeCount) {
        this.safeCount = safeCount;
    }

    public int getDangerCount() {
        return dangerCount;
    }

    public void setDangerCount(int dangerCount) {
        this.dangerCount = dangerCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(int riskLevel) {
        this.riskLevel = riskLevel;
    }

}
