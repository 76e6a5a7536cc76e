/*
 * Keeps the Application instance, its application Context and one DataManager in static fields set
 * in onCreate. Other code reaches them through the static getters, which return null until
 * onCreate has run.
 */
package com.jaldano.avl;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.jaldano.avl.data.dao.DataManager;
import com.jaldano.avl.receiver.AppInstallReceiver;

public class App extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static DataManager dao;
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return appContext;
    }

    public static DataManager getDao() {
        return dao;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        dao = new DataManager();
        // From API 26, most implicit broadcasts no longer reach receivers declared in the
        // manifest, so this receiver is registered at runtime instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(new AppInstallReceiver(), AppInstallReceiver.buildIntentFilter());
        }
    }
}
