package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.jaldano.util.AppUtil;
import com.jaldano.sdk.ScanEngine;

public class UpdateBroadCast extends BroadcastReceiver{

    ScanEngine        updater;
    Context           context;
    private SharedPreferences prefs;
    SharedPreferences.Editor  prefsEditor;
    int pendingNetType = -2;
    int               nt        = 0;
    public static int         connectivityEvents = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = this.context.getSharedPreferences("setting", Context.MODE_WORLD_WRITEABLE);
        prefsEditor = prefs.edit();
        boolean autoUpdate = prefs.getBoolean("auto_update_db", false);


        if (!autoUpdate) {
            return;
        }

        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equalsIgnoreCase("ACTION_JALDANO_AVL")) {
            nt = AppUtil.getNetType(context);
            if (nt != -1) {
                new Thread(new UpdateTask(this, (byte) 0)).start();
            } else {
                prefsEditor.putBoolean("need_update_db", true);
                prefsEditor.commit();
            }
        }

        // only the first connectivity change is handled
        if (intentAction != null && intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                && connectivityEvents == 0) {
            connectivityEvents++;

            boolean needUpdate = prefs.getBoolean("need_update_db", true);
            if (needUpdate) {
                nt = AppUtil.getNetType(context);
                if (nt != -1) {
                    new Thread(new UpdateTask(this, (byte) 0)).start();
                }
            }

        }

    }
}
