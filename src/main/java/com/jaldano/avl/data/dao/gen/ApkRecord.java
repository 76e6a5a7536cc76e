/*
 * Plain entity for one row of APP_INFO, read and written by DAppInfoDao. In the table, path is
 * stored in the APP_KEY column and dangerLevel in the TYPE column.
 */
package com.jaldano.avl.data.dao.gen;

/**
 * Entity mapped to table "APP_INFO": one risky app or APK file.
 */
public class ApkRecord {

    /**
     * Null until the row is inserted. A null id lets SQLite assign the autoincrement key, which
     * the DAO then writes back here.
     */
    private Long id;
    private String path;
    /**
     * Primitive, so it is always written (0 by default), which matches the NOT NULL TYPE column.
     */
    private int dangerLevel;
    private String packageName;
    private String appName;
    private String virusName;
    private String virusDescription;
    /**
     * Also primitive and stored in a NOT NULL column, so an unset status is saved as 0.
     */
    private int status;

    public ApkRecord() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDangerLevel() {
        return dangerLevel;
    }

    public void setDangerLevel(int dangerLevel) {
        this.dangerLevel = dangerLevel;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVirusName() {
        return virusName;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    public String getVirusDescription() {
        return virusDescription;
    }

    public void setVirusDescription(String virusDescription) {
        this.virusDescription = virusDescription;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
