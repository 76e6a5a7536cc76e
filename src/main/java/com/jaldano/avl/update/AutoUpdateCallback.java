/*
 * Starts an engine update when auto update is on, the network type is 1 and the stored date string
 * differs from the current TimeUtils date string. It also receives the update callbacks. A result
 * of zero or more stores the date, so later checks with the same date string skip the update. A
 * positive result also stores the new engine and database versions and broadcasts the finish
 * action.
 */
package com.jaldano.avl.update;

import android.content.Intent;

import com.jaldano.avl.App;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.util.NetworkTypeHelper;
import com.jaldano.avl.util.TimeUtils;
import com.cyroza.engine.AVLUpdateCallback;

/**
 * 自动升级回调
 */
public class AutoUpdateCallback implements AVLUpdateCallback {

    /**
     * Returns false when the setting is off or the network type is not 1. Otherwise it returns
     * true when no date is stored or the stored date differs from the current one.
     */
    private boolean shouldAutoUpdate() {
        final SettingPreferences settings = SettingPreferences.getInstance();
        boolean isAutoUpdateEnable = settings.getBoolean("auto_update", false);
        if (isAutoUpdateEnable) {
            final int netType = NetworkTypeHelper.getNetworkType(App.getInstance());
            if (netType == 1) {
                final String key = TimeUtils.getDateString();
                final String value = settings.getNeedUpdate();
                // 当关键字和记录的值不一样时，启动更新
                return value == null || !value.equals(key);
            }
        }
        return false;
    }

    private void saveUpdateDate() {
        String version = TimeUtils.getDateString();
        // A null date string is stored as an empty string.
        if (version == null) {
            version = "";
        }
        SettingPreferences.getInstance().setNeedUpdate(version);
    }

    /**
     * 检测更新
     */
    public void checkAutoUpdate() {
        if (this.shouldAutoUpdate()) {
            AppLog.log("start auto update");
            EngineUpdater.update(this);
        }
    }

    /**
     * 取消更新
     */
    public void cancelUpdate(){
        EngineUpdater.stopUpdate();
    }

    //以下是AVL更新回调
    @Override
    public void updateEnd(final int ret) {
        AppLog.log("updateEnd ret=" + ret);
        // A negative result saves nothing, so the next check tries again. A result of 0 saves only
        // the date. A positive result also saves the versions and sends the broadcast.
        if (ret >= 0) {
            this.saveUpdateDate();
            if (ret > 0) {
                AppPreferences.getInstance().setEngineVersion(EngineUpdater.getEngineVersion());
                AppPreferences.getInstance().setSigLibVersion(EngineUpdater.getVirusDatabaseVersion());
                final App ctx = App.getInstance();
                Intent intent = new Intent("com.jaldano.avl.AVL_UPDATE_FINISH");
                ctx.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void updateProgress(final int progress) {
        AppLog.log("updateProgress: " + progress);
    }

    @Override
    public void updateStart() {
        AppLog.log("updateStart");
    }
}
