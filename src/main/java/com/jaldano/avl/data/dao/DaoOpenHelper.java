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
    public void a(org.a.a.a.a_2 db, int oldVersion, int newVersion) {
        super.a(db, oldVersion, newVersion);
    }
}
