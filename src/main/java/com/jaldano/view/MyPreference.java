/*
 * Extends CheckBox with the settings-row helpers that SetActivity uses.
 */
package com.jaldano.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 旧版的设置项: android:tag 为设置键, android:text 为标题; android:button="@null" 的项只可点击,
 * 其余的项是开关
 */
public class MyPreference extends CheckBox {
    private final CharSequence title;

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so each setSummaryText call yields the title, a newline and the summary
        // instead of appending to earlier summaries.
        title = getText();
    }

    public String getPrefKey() {
        // A tag that is not a String throws ClassCastException, and a missing tag gives null.
        return (String) getTag();
    }

    public boolean isSwitch() {
        return getButtonDrawable() != null;
    }

    public void setSummaryText(String summary) {
        setText(title + "\n" + summary);
    }

    /** 有新版本时标题后显示提示图标 */
    public void setNewTipHidden(boolean hidden) {
        // Passing hidden as true supplies 0, which removes the right-hand drawable.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, hidden ? 0 : android.R.drawable.star_on, 0);
    }
}
