/*
 * Runs an engine and virus-database update on a background thread when the "auto_update_db"
 * setting (default off) is enabled. An "ACTION_JALDANO_AVL" broadcast, matched case-insensitively,
 * updates at once if a network is present, or else sets "need_update_db" so a later connectivity
 * change does it. The static connectivityEvents counter lets one connectivity-triggered update
 * start, and UpdateTask resets it only on failure. The task writes its result back through this
 * receiver's editor.
 */
package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.cyroza.engine.AVLUpdateCallback;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.util.NetworkTypeHelper;

public class UpdateBroadCast extends BroadcastReceiver{

    EngineUpdater     updater;
    Context           context;
    private SharedPreferences prefs;
    SharedPreferences.Editor  prefsEditor;
    int pendingNetType = -2;
    int               nt        = 0;
    public static int         connectivityEvents = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        boolean autoUpdate = prefs.getBoolean("auto_update_db", false);


        if (!autoUpdate) {
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equalsIgnoreCase("ACTION_JALDANO_AVL")) {
            nt = NetworkTypeHelper.getNetworkType(context);
            // NetworkTypeHelper returning -1 is treated as no network.
            if (nt != -1) {
                new Thread(new UpdateTask(this)).start();
            } else {
                prefsEditor.putBoolean("need_update_db", true);
                prefsEditor.commit();
            }
        }

        // only the first connectivity change with a network starts the update; a failed one leaves it to the next
        if (intentAction != null && intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                && connectivityEvents == 0) {
            // The flag defaults to true, so if it was never written the first connectivity change
            // with a network starts an update.
            boolean needUpdate = prefs.getBoolean("need_update_db", true);
            if (needUpdate) {
                nt = NetworkTypeHelper.getNetworkType(context);
                if (nt != -1) {
                    // The counter is raised before the thread starts, so connectivity broadcasts
                    // that arrive while the update runs are skipped.
                    connectivityEvents++;
                    new Thread(new UpdateTask(this)).start();
                }
            }

        }

    }

    /**
     * 更新引擎与病毒库; 成功后清除待更新标记, 失败则留待下次联网
     */
    static class UpdateTask implements Runnable, AVLUpdateCallback {
        private final UpdateBroadCast receiver;

        UpdateTask(UpdateBroadCast receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            EngineUpdater.update(this);
        }

        @Override
        public void updateStart() {
        }

        @Override
        public void updateProgress(int progress) {
        }

        @Override
        public void updateEnd(int ret) {
            // A negative ret is a failure: the flag stays true and the counter goes back to 0, so
            // the next connectivity change retries. Zero or more clears the flag and leaves the
            // counter at 1, so connectivity changes start no more updates while the process lives.
            receiver.prefsEditor.putBoolean("need_update_db", ret < 0);
            receiver.prefsEditor.commit();
            if (ret < 0) {
                connectivityEvents = 0;
            }
        }
    }
}
