/*
 * Holds the update-needed value as a string in its own private shared-preferences file, through a
 * lazily created, synchronized singleton. getNeedUpdate returns an empty string until
 * setNeedUpdate has stored a value.
 */
package com.jaldano.avl.data;

import android.content.Context;

import com.jaldano.avl.App;

/**
 * Setting preferences
 */
public final class SettingPreferences extends PreferenceStore {

    public static synchronized SettingPreferences getInstance() {
        if (instance == null) {
            instance = new SettingPreferences(App.getContext(), "setting_preferences");
        }

        return instance;
    }


    private SettingPreferences(Context context, String name) {
        super(context, name);
    }

    public void setNeedUpdate(String need) {
        instance.putString("need_update" , need);
    }

    public String getNeedUpdate(){
        return instance.getString("need_update" , "");
    }

    private static SettingPreferences instance;
}
