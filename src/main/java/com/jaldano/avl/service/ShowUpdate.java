package com.jaldano.avl.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.WindowManager;

import com.jaldano.avl.R;
import com.jaldano.view.MessageDialog;

public class ShowUpdate extends Service {
    String           currentVersionName;
    int              currentCode;
    String           latestVersionName = "";
    int              latestCode;
    String[]         versionNames      = new String[2];
    int              intentType;
    MessageDialog    updateDialog;
    DismissListener  dismissListener;
    private String   nowVersionLabel;
    private String   lastVersionLabel;
    private String   upgradeLabel;
    private String   laterLabel;
    private String   alertTitle;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        alertTitle = this.getResources().getString(R.string.alert);
        nowVersionLabel = this.getResources().getString(R.string.nowVn);
        lastVersionLabel = this.getResources().getString(R.string.lastVn);
        upgradeLabel = this.getResources().getString(R.string.upgrade);
        laterLabel = this.getResources().getString(R.string.later);
        updateDialog = new MessageDialog(this);
        dismissListener = new DismissListener(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            intentType = intent.getIntExtra("intent", 0);
            new Thread(new ShowUpdateTask(this)).start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public final void showDialog() {
        if (currentCode < latestCode) {

            updateDialog.setTitle(alertTitle);
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            String str = nowVersionLabel + ":" + currentVersionName + "\n" + lastVersionLabel + ":" + latestVersionName;
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#018bf3")), str.indexOf("L"), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            updateDialog.setMessage(style);
            updateDialog.setPositiveButton(upgradeLabel, new UpgradeClickListener(this));
            updateDialog.setNegativeButton(laterLabel, new LaterClickListener(this));

            updateDialog.show();
        }
    }
}
