/*
 * Plain entity for one row of BLOCKING_NUMBER, read and written by DBlockingNumberDao. Every field
 * may be null, and time is kept as text rather than a numeric timestamp.
 */
package com.jaldano.avl.data.dao.gen;

/**
 * Entity mapped to table "BLOCKING_NUMBER": one blocked phone number.
 */
public class BlockingNumber {

    /**
     * Null until insert; the DAO then stores the row id SQLite assigned.
     */
    private Long id;
    private String number;
    private String time;
    private String content;

    public BlockingNumber() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
