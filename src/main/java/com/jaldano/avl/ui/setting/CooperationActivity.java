/*
 * Shows the business-cooperation screen, supplying its layout and setting the back-button
 * background and title through BaseActivity hooks.
 */
package com.jaldano.avl.ui.setting;

import com.jaldano.avl.R;
import com.jaldano.avl.ui.BaseActivity;

public class CooperationActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cooperation;
    }

    @Override
    protected void initListeners() {
        setBackBackground(R.drawable.scan_cooperation_selector);
        setTitleRes(R.string.business_cooperation);
    }
}
