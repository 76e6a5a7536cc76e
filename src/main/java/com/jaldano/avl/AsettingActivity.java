/*
 * Screen that shows the advanced-settings preference layout under its own title; its
 * preference-change callback does nothing.
 */
package com.jaldano.avl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.jaldano.view.SetActivity;

/**
 * 旧版的高级设置: 自定义扫描的各项检测开关 (主界面的 buildScanFlags 读取)
 */
public class AsettingActivity extends SetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout(R.layout.asetting, R.id.setting);
        ((TextView) findViewById(R.id.titlr_txt)).setText(R.string.advanced_settings);
    }

    /**
     * No action is taken on a change; this screen does not react to the new value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
    }
}
