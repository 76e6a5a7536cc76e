/*
 * Settings screen that turns preference taps into dialogs, screen launches and service start or
 * stop calls, and keeps the update entry's new tip in step with a version lookup. onCreate caches
 * labels, builds two reusable dialogs and may start a lookup, and onResume starts another. Each
 * lookup writes latestVersionCode and latestVersionName on a worker thread and then posts to
 * SettingHandler, which compares them with the installed version on the main thread. The
 * update-now path runs the same lookup in ApkDownloadTask and then calls showUpdateDialog. The
 * chosen log cleanup cycle is stored as a 0 to 3 index under "clear_log", which StartActivity
 * reads on a later launch.
 */
package com.jaldano.avl;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.avl.service.NoticeService;
import com.jaldano.avl.service.ProtectService;
import com.jaldano.avl.service.UpdateService;
import com.jaldano.avl.ui.setting.CooperationActivity;
import com.jaldano.avl.update.AutoUpdateCallback;
import com.jaldano.avl.util.NetworkTypeHelper;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.jaldano.util.AppUtil;
import com.jaldano.view.MyPreference;
import com.jaldano.view.SetActivity;

import java.io.File;
import java.util.Arrays;

public class SettingActivity extends SetActivity {

    MyPreference  smsLogPref;
    /**
     * Last network type read; -1 is treated as no network, and the value is passed to
     * UpdateService when an upgrade starts.
     */
    int netType = 0;
    MyPreference avlProPref;
    /**
     * Shared by the upgrade prompt and the no-network prompt, so each use rewrites its title,
     * text, button labels and listeners before show().
     */
    CommonDialog dialog;
    /**
     * Holds the cleanup-cycle radio group; its button listeners are set again each time it opens.
     */
    CommonDialog alertDialog;
    Handler handler = new SettingHandler(this);
    /**
     * Written by VersionCheckRunnable off the main thread and read by SettingHandler and
     * showUpdateDialog; it stays 0 until a lookup has run.
     */
    int latestVersionCode;
    String latestVersionName;
    MyPreference updatePref;
    String[] pendingArgs = new String[2];
    private String alertText;
    private String currentVersionLabel;
    private String latestVersionLabel;
    private String upgradeLabel;
    String loadingText;
	String timeOutText;
	private String laterLabel;
	 private String noLatestText;
	 private SharedPreferences settingPrefs;
	 protected String downloadErrorText;
	 int currentVersionCode;
     String currentVersionName;
    /**
     * 显示版本更新提示
     */
    public final void showUpdateDialog() {
        // The upgrade is offered only when the installed code is strictly lower: installed 12 and
        // latest 13 shows the dialog, while 13 and 13 falls through to the toast.
        if (currentVersionCode < latestVersionCode) {
            dialog.setText(R.id.dialog_title, alertText);
            String msg = currentVersionLabel + ":" + currentVersionName
                    + "\n" + latestVersionLabel + ":" + latestVersionName;
            SpannableStringBuilder version = new SpannableStringBuilder(msg);
            // The highlight runs from the first capital L in the message to its end, so where it
            // starts depends on the label and version text placed in msg.
            version.setSpan(new ForegroundColorSpan(Color
                    .parseColor("#018bf3")), msg.indexOf("L"), msg.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            dialog.setText(R.id.dialog_info, version);
            dialog.setText(R.id.dialog_yes, upgradeLabel);
            // Upgrade dismisses the dialog and hands the latest version name and network type to
            // UpdateService.
            dialog.setOnClickListener(R.id.dialog_yes, new UpgradeClickListener(this));
            dialog.setText(R.id.dialog_no, laterLabel);
            dialog.setOnClickListener(R.id.dialog_no, new LaterClickListener(this));
            dialog.show();
        } else {//暂时没有最新版本
        	 Toast.makeText(getApplicationContext(), noLatestText, Toast.LENGTH_SHORT).show();	
        }

    }
    
    /**
     * 设置自动清理日志选项显示文本
     * @param checkItemId
     */
    public final void setClearLogSummary(int checkItemId) {
        MyPreference text = getPreference("clear_log");

        // checkItemId is the radio index stored under "clear_log"; a value outside 0 to 3 leaves
        // the summary text unchanged.
        switch (checkItemId) {
        case 0:
            text.setSummaryText(getString(R.string.log_clean_cycle0));
            break;
        case 1:
            text.setSummaryText(getString(R.string.log_clean_cycle1));
            break;
        case 2:
            text.setSummaryText(getString(R.string.log_clean_cycle2));
            break;
        case 3:
            text.setSummaryText(getString(R.string.log_clean_cycle3));
            break;
        }
    }

    @Override
    public final void onPreferenceClick(MyPreference prefAbout) {
        // Each key test below is separate, but a preference has a single key, so one branch at
        // most acts per tap.
        if ("clear_log".equals(prefAbout.getPrefKey())) {
          
            // The editor is created here but committed only by ClearLogOkListener, so cancelling
            // leaves the stored cycle as it was.
            SharedPreferences.Editor editor = settingPrefs.edit();

            RadioGroup cycles = alertDialog.getView(R.id.radioGroup1);
            // Pre-checks the button at the saved index, default 0, so the stored value must be a
            // valid child index of the group.
            cycles.check(cycles.getChildAt(settingPrefs.getInt("clear_log", 0)).getId());
            alertDialog.setOnClickListener(R.id.D_yes,
                    new ClearLogOkListener(this,editor));
            alertDialog.setOnClickListener(R.id.D_no,
                    new ClearLogCancelListener(this));
            alertDialog.show();

        }

        if ("update_soft_now".equals(prefAbout.getPrefKey())) {
        	
            // The network type is read again on each tap instead of reusing the value from
            // onCreate.
            netType = NetworkTypeHelper.getNetworkType(this);
            // With no network the shared dialog offers the wireless settings screen or cancel
            // instead of a lookup.
            if (netType == -1) {
                dialog.setText(R.id.dialog_title, getString(R.string.neterror));
                dialog.setText(R.id.dialog_info, getString(R.string.check_network));
                dialog.setText(R.id.dialog_yes, getString(R.string.update_ok));
                dialog.setOnClickListener(R.id.dialog_yes, new UpgradeOkListener(this));
                dialog.setText(R.id.dialog_no, getString(R.string.cancel));
                dialog.setOnClickListener(R.id.dialog_no, new UpgradeCancelListener(this));
                dialog.show();
            } else {
            	// Runs the lookup in the background, then shows the upgrade prompt or the
            	// no-newer-version toast on the main thread.
            	new ApkDownloadTask(this).execute();
            }
        }

        if ("backups_restore".equals(prefAbout.getPrefKey())) {
            // Blocked while MainActivity's static scan flag is set.
            if (MainActivity.ScanController.isScanning) {
            	 Toast.makeText(getApplicationContext(),  getString(R.string.caozuo_ing), Toast.LENGTH_SHORT).show();
                return;
            }
                	
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
            	Toast.makeText(this, R.string.n_sdcard, Toast.LENGTH_LONG).show();
            } 
           
        }

        if ("a_s".equals(prefAbout.getPrefKey())) {
            Intent intent = new Intent(this, AsettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_in_below,
                    R.anim.anim_out_above);
        }
        
        if ("SMS_Log".equals(prefAbout.getPrefKey())) {//短信拦截
            Intent smsIntent = new Intent(this, PhoneInterceptList.class);
            startActivity(smsIntent);
        }
        if ("open_show".equals(prefAbout.getPrefKey())) {
            Intent smsIntent = new Intent(this, CooperationActivity.class);
            startActivity(smsIntent);
        }
        
        if ("avlpro_show".equals(prefAbout.getPrefKey())) { 
        	// Three routes in order: launch the installed companion app's StartActivity, else hand
        	// a local package file to the installer, else open the store listing.
        	if(PackageHelper.isPackageInstalled(this, "com.jaldano.avlpro")){
        		Intent msgIntent = new Intent();
        		msgIntent.addCategory("android.intent.category.LAUNCHER");
        		msgIntent.setComponent(new ComponentName("com.jaldano.avlpro","com.jaldano.avlpro.ui.StartActivity"));
        		startActivity(msgIntent);
        	}else{
        	String sdState = Environment.getExternalStorageState();
        	String sdRoot = Environment.getExternalStorageDirectory().toString();
        	String filePathName = sdRoot+"/avl/AvlPro_1.0.0.1207.apk";
        	File avlproFile = new File(filePathName);
        	// The local file is used only if storage is mounted, the file exists and isOurPackage
        	// accepts it; failing any test falls back to the store page.
        	if(sdState.equals(Environment.MEDIA_MOUNTED) && avlproFile.exists() && isOurPackage(filePathName)){
                Intent msgIntent = new Intent();
                msgIntent.setAction(Intent.ACTION_VIEW);
                // A file URI with the package archive MIME type lets the system package installer
                // open the file.
                msgIntent.setDataAndType(Uri.parse("file://"+filePathName), "application/vnd.android.package-archive");
                startActivity(msgIntent);
        	}else{
            Uri uri=Uri.parse("https://play.google.com/store/apps/details?id=com.jaldano.avlpro");
            Intent msgIntent = new Intent();
            if(PackageHelper.isPackageInstalled(this, "com.android.vending")){
            	//谷歌商店的包名是com.android.vending，如果手机中已存在谷歌商店则直接启动
            	msgIntent.setPackage("com.android.vending");
            	// Only when the store app is present is the intent pinned to it and given
            	// NEW_TASK; otherwise any app that handles the link can take the plain VIEW
            	// intent.
            	msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            	
            msgIntent.setAction(Intent.ACTION_VIEW);
            msgIntent.setData(uri);
            startActivity(msgIntent);
        }
        }
        }
    }

    // The companion package on shared storage is offered only when it is ours: its name, signed with this app's key.
    private boolean isOurPackage(String path) {
        PackageManager pm = getPackageManager();
        // Reads the archive without installing it; the result is null when the file can't be
        // parsed as a package.
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        try {
            // Arrays.equals compares the certificate arrays element by element in order, so a
            // different count or any different certificate rejects the file.
            return archive != null && "com.jaldano.avlpro".equals(archive.packageName) && archive.signatures != null
                && archive.signatures.length > 0 && Arrays.equals(archive.signatures,
                    pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to look up this app's own package also rejects the file.
            return false;
        }
    }

    public void finish() {
        super.finish();
        // Every close, including from the title tap and the back key, plays this in-above,
        // out-below slide.
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);     
        initLayout(R.layout.setting, R.id.setting);        
        
        // Labels are cached once; showUpdateDialog and the listeners read these fields later.
        Resources res = getResources();
        loadingText = res.getString(R.string.loading);
        timeOutText = res.getString(R.string.timeOut);    	
        alertText = res.getString(R.string.alert);
        currentVersionLabel = res.getString(R.string.nowVn);
        latestVersionLabel = res.getString(R.string.lastVn);
        upgradeLabel = res.getString(R.string.upgrade);
        downloadErrorText = res.getString(R.string.downloadError);
        laterLabel = res.getString(R.string.later);
        noLatestText = res.getString(R.string.noLast);
        
        settingPrefs = getSettingPrefs();
        
        // Both dialogs are built once here and reused by every later tap.
        dialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        alertDialog = new CommonDialog.Builder(this).setLayout(R.layout.clean_select_cycle).create();
        // Installed version, compared against latestVersionCode by the handler and by
        // showUpdateDialog.
        currentVersionCode = AppUtil.getVersionCode(this);
        currentVersionName = AppUtil.getVersionName(this);
        smsLogPref = getPreference("SMS_Log");
        updatePref = getPreference("update_soft_now");
        avlProPref = getPreference("avlpro_show");
        netType = NetworkTypeHelper.getNetworkType(this);
        // Without a network the new tip is hidden and no lookup starts here, though onResume still
        // starts one.
        if (netType == -1) {
            updatePref.setNewTipHidden(true);
        }else{
        	 new VersionFetchTask(this).execute();
        }
        
        
        // Shows the saved cycle, index 0 when none was ever stored.
        setClearLogSummary(settingPrefs.getInt(
                "clear_log", 0));
        
        RelativeLayout setTitle = (RelativeLayout) findViewById(R.id.titlr_img_layout);
        setTitle.setBackgroundResource(R.drawable.go_settings);
        setTitle.setOnClickListener(new SettingTitleClickListener(this));
       TextView setTxt = ((TextView)findViewById(R.id.titlr_txt));
        setTxt.setText(R.string.sets);
        
        // The companion entry is shown only while that package is not installed.
        if(PackageHelper.isPackageInstalled(this, "com.jaldano.avlpro"))
        	avlProPref.setVisibility(View.GONE);
        else
        	avlProPref.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press returns result -1, the value of RESULT_OK, to MainActivity and
        // closes; repeats from a held key are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            Intent setIntent = new Intent(this, MainActivity.class);
            setResult(-1, setIntent);
            finish();
            overridePendingTransition(R.anim.anim_in_above,
                    R.anim.anim_out_below);
        }
        // Returns false for every key without calling the base class.
        return false;
    }

    protected void onResume() {
        // A fresh lookup runs on a plain thread at every resume and ends by posting to handler, so
        // the tip is refreshed on each return to this screen.
        new Thread(new VersionCheckRunnable(this)).start();
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Switching automatic updates on schedules the check; switching off cancels it.
        if (key.equals("auto_update_db")) {
                    boolean b = sp.getBoolean("auto_update_db", false); 
                    if (b) new AutoUpdateCallback().checkAutoUpdate(); else new AutoUpdateCallback().cancelUpdate();
        }
        // The notification icon service follows the switch, defaulting to on here.
        if (key.equals("title_bar_icon")) {
            boolean showBar = sp
                    .getBoolean("title_bar_icon", true);
            Intent intent = new Intent(this, NoticeService.class);
            if (showBar) {
                startService(intent);
            } else {
                stopService(intent);
            }
        }
        key.equals("callblocker_service");
        if (key.equals("Protect_service")) {
            // The protect service follows the switch, defaulting to on.
            boolean proService = sp.getBoolean("Protect_service", true);
            Intent intent = new Intent(this, ProtectService.class);
            if (proService) {
                startService(intent);
            } else {
                stopService(intent);
            }
        }

    }

    /**
     * 版本查询结果: 有新版本时显示提示
     */
    static class SettingHandler extends Handler {
        private final SettingActivity activity;

        SettingHandler(SettingActivity activity) {
            // Bound to the main looper, so handleMessage updates the view on the UI thread
            // whichever thread sent the message.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The tip shows only for a strictly newer latest version: installed 12 and latest 13
            // shows it, 12 and 12 hides it. The message contents are ignored.
            activity.updatePref.setNewTipHidden(activity.latestVersionCode <= activity.currentVersionCode);
        }
    }

    /**
     * 查询本应用的最新版本. 旧版的应用升级服务器不在这份代码里, 所以已知的最新版本就是安装的版本
     */
    static class VersionCheckRunnable implements Runnable {
        private final SettingActivity activity;

        VersionCheckRunnable(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Both fields are written before the message is sent, so the handler reads the values
            // from this run.
            activity.latestVersionCode = AppUtil.getVersionCode(activity);
            activity.latestVersionName = AppUtil.getVersionName(activity);
            activity.handler.sendEmptyMessage(0);
        }
    }

    static class VersionFetchTask extends AsyncTask<Void, Void, Void> {
        private final SettingActivity activity;

        VersionFetchTask(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs the runnable inline on the AsyncTask worker thread, so the tip update is posted
            // as well.
            new VersionCheckRunnable(activity).run();
            return null;
        }
    }

    /**
     * 立即升级: 查询最新版本后显示升级提示
     */
    static class ApkDownloadTask extends VersionFetchTask {
        /**
         * Kept separately because the parent class's field is private.
         */
        private final SettingActivity activity;

        ApkDownloadTask(SettingActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, so the version fields are already
            // written when the dialog decides.
            activity.showUpdateDialog();
        }
    }

    static class UpgradeClickListener implements View.OnClickListener {
        private final SettingActivity activity;

        UpgradeClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.dialog.dismiss();
            activity.startService(new Intent(activity, UpdateService.class)
                    .putExtra("VersionName", activity.latestVersionName).putExtra("netType", activity.netType));
        }
    }

    static class LaterClickListener implements View.OnClickListener {
        private final SettingActivity activity;

        LaterClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.dialog.dismiss();
        }
    }

    /**
     * 无网络: 打开网络设置
     */
    static class UpgradeOkListener implements View.OnClickListener {
        private final SettingActivity activity;

        UpgradeOkListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.dialog.dismiss();
            // Closes the prompt and opens the system wireless settings.
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Cancel in the no-network prompt only dismisses the shared dialog.
     */
    static class UpgradeCancelListener extends LaterClickListener {
        UpgradeCancelListener(SettingActivity activity) {
            super(activity);
        }
    }

    /**
     * 保存选中的日志清理周期
     */
    static class ClearLogOkListener implements View.OnClickListener {
        private final SettingActivity activity;
        private final SharedPreferences.Editor editor;

        ClearLogOkListener(SettingActivity activity, SharedPreferences.Editor editor) {
            this.activity = activity;
            this.editor = editor;
        }

        @Override
        public void onClick(View v) {
            RadioGroup cycles = activity.alertDialog.getView(R.id.radioGroup1);
            // Stores the checked button's position among the group's children, not its view id,
            // matching the index that onPreferenceClick checks and StartActivity reads; one button
            // is checked because the group was pre-checked when opened.
            int cycle = cycles.indexOfChild(cycles.findViewById(cycles.getCheckedRadioButtonId()));
            // commit writes synchronously before the summary is updated.
            editor.putInt("clear_log", cycle).commit();
            activity.setClearLogSummary(cycle);
            activity.alertDialog.dismiss();
        }
    }

    static class ClearLogCancelListener implements View.OnClickListener {
        private final SettingActivity activity;

        ClearLogCancelListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.alertDialog.dismiss();
        }
    }

    static class SettingTitleClickListener implements View.OnClickListener {
        private final SettingActivity activity;

        SettingTitleClickListener(SettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Tapping the title closes the screen with the overridden finish animation.
            activity.finish();
        }
    }
}
