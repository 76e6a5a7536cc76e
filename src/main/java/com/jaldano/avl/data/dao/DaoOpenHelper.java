/*
 * Opens the greenDAO database by name through the generated development helper. On a schema
 * version change it hands upgrade handling entirely to that helper.
 */
package com.jaldano.avl.data.dao;

import android.content.Context;

import com.jaldano.avl.data.dao.gen.DaoMaster;

/**
 * DAO layer helper
 */

public class DaoOpenHelper extends DaoMaster.DevOpenHelper {
    public DaoOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }
}
