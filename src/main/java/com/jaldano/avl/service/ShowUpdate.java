/*
 * Shows a system-level dialog offering an app upgrade when the latest known version code is above
 * the installed one; otherwise the service stops. onCreate loads the labels and builds one dialog
 * whose dismiss listener stops the service. Each start spawns ShowUpdateTask, which fills the
 * version fields on a worker thread and posts showDialog to the main thread. "Upgrade" starts
 * UpdateService, and either button dismisses the dialog, ending the service. Because the task sets
 * the latest code equal to the installed one, showDialog stops the service without showing
 * anything.
 */
package com.jaldano.avl.service;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;

import com.jaldano.avl.R;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.jaldano.util.AppUtil;

public class ShowUpdate extends Service {
    String           currentVersionName;
    int              currentCode;
    String           latestVersionName = "";
    int              latestCode;
    String[]         versionNames      = new String[2];
    int              intentType;
    CommonDialog     updateDialog;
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
        // The dialog is built once per service instance and reused for every start.
        updateDialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        dismissListener = new DismissListener(this);
        updateDialog.setOnDismissListener(dismissListener);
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
        // Strictly less-than: equal codes count as up to date and the service stops.
        if (currentCode < latestCode) {

            updateDialog.setText(R.id.dialog_title, alertTitle);
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
            // The second setType overrides the first, so the window ends up as TYPE_SYSTEM_ALERT,
            // which a service needs because it has no activity window; this type requires the
            // overlay permission.
            updateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            String str = nowVersionLabel + ":" + currentVersionName + "\n" + lastVersionLabel + ":" + latestVersionName;
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            // The colour span runs from the first capital "L" in the combined text to its end.
            style.setSpan(new ForegroundColorSpan(Color.parseColor("#018bf3")), str.indexOf("L"), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            updateDialog.setText(R.id.dialog_info, style);
            updateDialog.setText(R.id.dialog_yes, upgradeLabel);
            updateDialog.setOnClickListener(R.id.dialog_yes, new UpgradeClickListener(this));
            updateDialog.setText(R.id.dialog_no, laterLabel);
            updateDialog.setOnClickListener(R.id.dialog_no, new LaterClickListener(this));

            updateDialog.show();
        } else {
            stopSelf();
        }
    }

    /**
     * 查询本应用的最新版本后显示升级提示. 旧版的应用升级服务器不在这份代码里, 所以已知的最新版本就是安装的版本
     */
    static class ShowUpdateTask implements Runnable {
        private final ShowUpdate service;

        ShowUpdateTask(ShowUpdate service) {
            this.service = service;
        }

        @Override
        public void run() {
            service.currentCode = AppUtil.getVersionCode(service);
            service.currentVersionName = AppUtil.getVersionName(service);
            service.latestCode = service.currentCode;
            service.latestVersionName = service.currentVersionName;
            // showDialog touches the dialog, so it is posted to the main looper instead of running
            // on this worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.showDialog();
                }
            });
        }
    }

    /**
     * 升级: 下载新版本
     */
    static class UpgradeClickListener implements View.OnClickListener {
        private final ShowUpdate service;

        UpgradeClickListener(ShowUpdate service) {
            this.service = service;
        }

        @Override
        public void onClick(View v) {
            // UpdateService reads the "VersionName" extra to name the downloaded file.
            service.startService(new Intent(service, UpdateService.class).putExtra("VersionName", service.latestVersionName));
            service.updateDialog.dismiss();
        }
    }

    static class LaterClickListener implements View.OnClickListener {
        private final ShowUpdate service;

        LaterClickListener(ShowUpdate service) {
            this.service = service;
        }

        @Override
        public void onClick(View v) {
            // Only dismisses; stopping the service is left to the dismiss listener.
            service.updateDialog.dismiss();
        }
    }

    /**
     * 提示关闭后服务结束
     */
    static class DismissListener implements DialogInterface.OnDismissListener {
        private final ShowUpdate service;

        DismissListener(ShowUpdate service) {
            this.service = service;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            service.stopSelf();
        }
    }
}
