/*
 * Runnable that deletes one package's stored app-info row under the shared dbLock, then recounts
 * the cached risk totals and broadcasts the install/remove action.
 */
package com.jaldano.avl.clean;

import android.content.Intent;

import com.jaldano.avl.App;

public class AppRemoveTask implements Runnable {
    private final String packageName;

    public AppRemoveTask(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void run() {
        synchronized (ScanDbHelper.dbLock) {
            App.getDao().deleteAppInfoByPackageName(packageName);
            ScanDbHelper.refreshCache();
            App.getContext().sendBroadcast(new Intent("com.jaldano.avl.APP_INSTALL_REMOVE"));
        }
    }
}
