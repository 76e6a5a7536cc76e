/*
 * Holds one row's values as mutable fields that the DAO reads when binding and writes when loading
 * a cursor row; it has no logic besides accessors.
 */
package com.jaldano.avl.data.dao.gen;

/**
 * Entity mapped to table "SCAN_CELL": one scanned item of a scan log.
 */
public class GroupEntity {

    /**
     * Boxed so that null means the row is not yet inserted; the DAO's updateKeyAfterInsert sets
     * it.
     */
    private Long id;
    /**
     * Stored in the SCAN_ID column despite the field name.
     */
    private long recordId;
    private String path;
    /**
     * Primitive, so a new entity starts at 0 and the column is NOT NULL.
     */
    private int dangerLevel;
    private String virusName;
    private String virusDescription;

    public GroupEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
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

}
