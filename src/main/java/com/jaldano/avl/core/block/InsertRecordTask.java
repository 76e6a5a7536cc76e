/*
 * Runnable that stores one blocking-number record through RecordStore; setRecord returns this, so
 * the task can be built and handed off in one expression.
 */
package com.jaldano.avl.core.block;

import com.jaldano.avl.data.dao.gen.BlockingNumber;

/**
 * 增加拦截任务
 */
public class InsertRecordTask implements Runnable {

    private BlockingNumber record;

    public InsertRecordTask setRecord(final BlockingNumber record) {
        this.record = record;
        return this;
    }

    @Override
    public void run() {
        RecordStore.insertRecord(record);
    }
}
