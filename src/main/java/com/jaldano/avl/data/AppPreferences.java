/*
 * Keeps app-wide counts and version strings in one private shared-preferences file, reached
 * through a lazily created singleton. Each setter commits at once through PreferenceStore. Counts
 * read as 0 and versions read as null until they are first set.
 */
package com.jaldano.avl.data;

import android.content.Context;

import com.jaldano.avl.App;

/**
 * Application shared preference store
 */
public final class AppPreferences  extends PreferenceStore {
    /**
     * Synchronized so that concurrent first calls build only one store. The context from
     * App.getContext() is needed here to open the file.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(App.getContext(), "avl_shared_preferences");
        }

        return instance;
    }

    private AppPreferences(Context context, String name) {
        super(context, name);
    }

    public void setGrayCount(long count) {
        instance.putLong("app_gray_count", count);
    }

    public long getGrayCount() {
        return instance.getLong("app_gray_count", 0);
    }

    public void setBlackCount(long count) {
        instance.putLong("app_black_count", count);
    }

    public long getBlackCount() {
        return instance.getLong("app_black_count", 0);
    }

    public void setSigLibVersion(String version) {
        instance.putString("sig_lib_version", version);
    }

    public String getSigLibVersion() {
        // The null default lets callers tell an unset version apart from a stored one.
        return instance.getString("sig_lib_version", null);
    }

    public void setEngineVersion(String version) {
        instance.putString("engine_version", version);
    }

    public String getEngineVersion() {
        return instance.getString("engine_version", null);
    }

    private static AppPreferences instance;
}
