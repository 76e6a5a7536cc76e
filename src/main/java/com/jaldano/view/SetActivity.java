/*
 * Subclasses call initLayout, which binds every child of the container to the "setting"
 * preferences and registers this activity as their change listener. getPreference and
 * getSettingPrefs work only after that call.
 */
package com.jaldano.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/**
 * 旧版设置界面的基类: 容器中的每个 MyPreference 点击时交给 onPreferenceClick; 开关项的状态存入设置
 * "setting" (默认为布局中的 android:checked), 其变化交给 onSharedPreferenceChanged
 */
public abstract class SetActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences settingPrefs;
    private ViewGroup container;

    protected void initLayout(int layoutId, int containerId) {
        setContentView(layoutId);
        settingPrefs = getSharedPreferences("setting", MODE_PRIVATE);
        settingPrefs.registerOnSharedPreferenceChangeListener(this);
        container = (ViewGroup) findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every direct child must be a MyPreference, or the cast throws.
            final MyPreference pref = (MyPreference) container.getChildAt(i);
            pref.setChecked(settingPrefs.getBoolean(pref.getPrefKey(), pref.isChecked()));
            pref.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pref.isSwitch()) {
                        // A CheckBox toggles before its click listener runs, so this stores the
                        // new state; commit writes synchronously and fires
                        // onSharedPreferenceChanged when the value changed.
                        settingPrefs.edit().putBoolean(pref.getPrefKey(), pref.isChecked()).commit();
                    }
                    // Called for switch and plain items alike, after any save.
                    onPreferenceClick(pref);
                }
            });
        }
    }

    public MyPreference getPreference(String key) {
        return (MyPreference) container.findViewWithTag(key);
    }

    public SharedPreferences getSettingPrefs() {
        return settingPrefs;
    }

    /**
     * Empty by default; subclasses override it to react to clicks.
     */
    public void onPreferenceClick(MyPreference pref) {
    }

    @Override
    protected void onDestroy() {
        // settingPrefs is null when initLayout never ran.
        if (settingPrefs != null) {
            settingPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }
}
