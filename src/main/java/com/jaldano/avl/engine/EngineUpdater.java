/*
 * Thin static wrapper over AVLEngine that passes the application Context and sets the engine
 * language to English before init. init, update and checkUpdate are synchronized on the class, so
 * they never run at the same time. Scan, the version getters and stopUpdate skip that lock, so
 * stopUpdate need not wait for a thread inside update.
 */
package com.jaldano.avl.engine;

import com.jaldano.avl.App;
import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.AVLEngine;
import com.cyroza.engine.AVLUpdateCallback;
import com.cyroza.engine.AVLUpdateCheckCallBack;

public final class EngineUpdater {

    public static synchronized int init() {
        AVLEngine.setLanguage(App.getContext(), "en");
        return AVLEngine.init(App.getContext());
    }

    public static synchronized int update(AVLUpdateCallback callback) {
        return AVLEngine.update(callback);
    }

    public static synchronized int checkUpdate(AVLUpdateCheckCallBack callback) {
        return AVLEngine.checkUpdate(callback);
    }

    public static AVLAppInfo scan(String path) {
        return AVLEngine.scan(App.getContext(), path);
    }

    public static String getEngineVersion() {
        return AVLEngine.getEngineVersion();
    }

    public static String getVirusDatabaseVersion() {
        return AVLEngine.getVirusDatabaseVersion();
    }

    public static int stopUpdate() {
        return AVLEngine.stopUpdate();
    }

}
