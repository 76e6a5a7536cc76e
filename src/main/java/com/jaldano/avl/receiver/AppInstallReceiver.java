/*
 * Reacts to package install and removal broadcasts while real-time protection is on. A new package
 * is handed to AppInstallScanService for scanning, and a removed one goes to AppRemoveTask on its
 * own thread. buildIntentFilter supplies the matching filter for registering the receiver.
 */
package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.jaldano.avl.clean.AppRemoveTask;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.service.AppInstallScanService;

public class AppInstallReceiver extends BroadcastReceiver {

    public static IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // These broadcasts carry a package: URI, and a filter without a data scheme would not
        // match them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Protection counts as on when the preference was never set.
        if (SettingPreferences.getInstance().getBoolean("real_time_protection", true)) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // data string has the form "package:<name>"
                String packageName = intent.getDataString();
                // The prefix "package:" has eight characters, so a length of eight or less leaves
                // no name; for "package:com.example.app", substring(8) gives "com.example.app".
                if (packageName == null || packageName.length() <= 8) {
                    return;
                }
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        Intent scanIntent = new Intent(context, AppInstallScanService.class)
                                .putExtra("package_name", packageName.substring(8));
                        // From Android O a background start needs startForegroundService, and the
                        // service calls startForeground in its onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(scanIntent);
                        } else {
                            context.startService(scanIntent);
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        new Thread(new AppRemoveTask(packageName.substring(8))).start();
                        break;
                }
            }
        }
    }
}
