/*
 * Startup screen, without a title bar or engine check, that runs TaskRunner.startAsync and opens
 * MainActivity once the task completes or fails, logging any failure first. The Back key is
 * consumed so this screen cannot be left before that hand-off.
 */
package com.jaldano.avl.ui;

import android.content.Intent;
import android.view.KeyEvent;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.engine.TaskRunner;
import com.jaldano.avl.core.rx.SimpleSubscriber;

public class SplashActivity extends BaseActivity {

    @Override
    protected boolean shouldShowTitleBar() {
        return false;
    }

    /**
     * Skipped because checkInitFailed sends users here; checking again would make this screen
     * start itself.
     */
    @Override
    protected boolean shouldCheckInit() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void initData() {
        TaskRunner.startAsync(new SimpleSubscriber<Object>() {
            @Override
            public void onError(Throwable e) {
                // Failures are only logged and navigation continues, so startup never stops on
                // this screen.
                AppLog.error("splash init", e);
                goToMain();
            }

            @Override
            public void onComplete() {
                goToMain();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
