/*
 * Static access to the stored blocking numbers through the app's DAO. Every method is synchronized
 * on the class, so reads, inserts and deletes by number made through here never overlap.
 */
package com.jaldano.avl.core.block;

import com.jaldano.avl.App;
import com.jaldano.avl.data.dao.gen.BlockingNumber;

import java.util.List;

/**
 * 拦截仓库
 */
public final class RecordStore {
    /**
     * 获取所有拦截的号码
     */
    public static synchronized List<BlockingNumber> getRecords() {
        return App.getDao().getBlockingNumbers();
    }

    /**
     * 增加拦截号码
     */
    public static synchronized void insertRecord(BlockingNumber record) {
        App.getDao().addBlockingNumber(record);
    }

    /**
     * 删除拦截号码
     */
    public static synchronized void deleteRecord(String number) {
        App.getDao().deleteBlockingNumbersByNumber(number);
    }
}
