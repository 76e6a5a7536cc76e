/*
 * Main screen of the scanner: a rotating circle menu sends sector ids to onSectorSelected, which
 * starts an app scan, a custom path scan, an update, or opens settings, help or the scan log.
 * Scans go through ScanController, which starts them on the engine from ScanServiceHolder and
 * forwards stage results to the shared ScanDialog. The custom scan first opens FileList with
 * request code 1 and then scans the returned "pathlist". The static flags
 * ScanController.isScanning and isUpdating, set by scan results and MainCallback, keep scans and
 * updates from running together. Version labels are refreshed by posting RefreshRunnable to
 * handler, which reads versions from EngineUpdater.
 */
package com.jaldano.avl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyroza.engine.AVLUpdateCallback;
import com.jaldano.avl.clean.ScanCallback;
import com.jaldano.avl.clean.ScanResult;
import com.jaldano.avl.clean.ScanServiceHolder;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.model.VersionInfo;
import com.jaldano.avl.ui.scanlog.ScanLogActivity;
import com.jaldano.avl.ui.scanlog.ScanResultActivity;
import com.jaldano.avl.ui.setting.HelpActivity;
import com.jaldano.avl.update.UpdateDialog;
import com.jaldano.avl.util.NetworkTypeHelper;
import com.jaldano.avl.util.RateLimiter;
import com.jaldano.avl.widgets.CircleMenuView;
import com.jaldano.avl.widgets.CircleProgressBar;
import com.jaldano.avl.widgets.RotateListener;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.jaldano.avl.widgets.dialog.ScanDialog;
import com.jaldano.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener,
        RotateListener {

    private String engineLabel;
    private String databaseLabel;

    Handler handler;

    Runnable refreshRunnable;

    /**
     * Set in onResume and cleared in onPause; ScanController asks for result notifications only
     * while this is false.
     */
    public static boolean isForeground = false;
    public static boolean isActive = false;
    /**
     * Static so that the static RefreshRunnable can write to them; both are assigned in onCreate.
     */
    public static TextView engineVersionView;
    public static TextView dbVersionView;

    CircleProgressBar progressBar;
    Button scanButton;
    ScanController scanController;
    ScanDialog menuDialog;
    /**
     * Set to the same object as menuDialog in onCreate and handed to ScanController.
     */
    ScanDialog menuView;
    UpdateDialog scanProgressDialog;

    double screenCenterX;

    double screenCenterY;
    double iconRadius;
    FrameLayout iconLayout;
    CommonDialog messageDialog;
    /**
     * Every sector except the update sector (3) asks tryAcquire before acting.
     */
    RateLimiter clickGuard = new RateLimiter();
    CircleMenuView circleMenu;
    double offsetX = 0.0;
    double offsetY = 0.0;

    int scanMode;
    int scanState;
    /**
     * Replaced by the list FileList returns; cleared first in onActivityResult.
     */
    ArrayList customPaths = new ArrayList();

    boolean pendingUpdate = false;
    boolean scanning = true;
    MainCallback scanCallback;
    int networkState = 0;

    /**
     * "setting" preferences hold the scan option switches, the last counts and the stored version
     * strings read in onResume.
     */
    SharedPreferences settings;
    SharedPreferences avInfoPrefs;

    // Each entry is "status:version:..."; only entries with status "0" are taken.
    static List fetchVersionInfos(MainActivity activity, int requestType) {
        List list = null;
        // Strings built here always start with status "0", so both entries are taken, with
        // requestType as the third field: an engine version x with type 0 becomes "0:x:0", giving
        // VersionInfo("Eng", x, "0").
        String[] versions = {"0:" + EngineUpdater.getEngineVersion() + ":" + requestType,
                "0:" + EngineUpdater.getVirusDatabaseVersion() + ":" + requestType};
        if (versions != null) {
            list = new ArrayList();
            if (versions[0] != null) {
                String[] parts = versions[0].split(":");
                if (parts != null && "0".equals(parts[0])) {
                    list.add(new VersionInfo("Eng", parts[1], parts[2]));
                }
            }
            if (versions[1] != null) {
                String[] parts = versions[1].split(":");
                if (parts != null && "0".equals(parts[0])) {
                    list.add(new VersionInfo("Lib", parts[1], parts[2]));
                }
            }
            return list;
        }
        return list;
    }

    /**
     * Posts a version refresh and then picks the scan button background from the stored counts:
     * any black count shows the warning state, else any gray count shows the gray state, and both
     * at zero show the resolved state. Negative counts leave the background unchanged.
     */
    public final void refreshButtonState() {
        scanning = true;
        handler.post(refreshRunnable);
        int tempBlack = (int) AppPreferences.getInstance().getBlackCount();
        int tempGray = (int) AppPreferences.getInstance().getGrayCount();

        if (tempBlack > 0) {
            scanButton.setBackgroundResource(R.drawable.scan_state_no_btn);
        } else if (tempGray > 0 && tempBlack <= 0) {
            scanButton.setBackgroundResource(R.drawable.scan_state_gray_btn);
        } else {
            if (tempGray == 0 && tempBlack == 0) {
                scanButton.setBackgroundResource(R.drawable.resolve_btn);
                return;
            }
        }

    }

    // Packs the enabled scan options into a bit mask.
    private int buildScanFlags() {
        // Each option counts as on when its key is missing, so with nothing stored the mask is
        // 1+2+4+...+128 = 255; turning off only "heuristic" gives 255 - 64 = 191.
        int flags = 0;

        if (settings.getBoolean("sen_file", true)) {
            flags = 1;
        }

        if (settings.getBoolean("apk_structure", true)) {
            flags += 2;
        }

        if (settings.getBoolean("Configuration", true)) {
            flags += 4;
        }

        if (settings.getBoolean("apk_sign", true)) {
            flags += 8;
        }

        if (settings.getBoolean("apk_dex", true)) {
            flags += 16;
        }

        if (settings.getBoolean("binary_flie", true)) {
            flags += 32;
        }

        if (settings.getBoolean("heuristic", true)) {
            flags += 64;
        }

        if (settings.getBoolean("ELF_m_s", true)) {
            flags += 128;
        }

        return flags;
    }

    @Override
    public final void onSectorSelected(int itemId) {

        switch (itemId) {

            case 1:
                if (clickGuard.tryAcquire()) {

                    // No scan starts while an update is running.
                    if (ScanController.isUpdating) {
                        Toast.makeText(this, R.string.updating_cannotscan,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        scanState = scanController.getState();

                        // state 5: a scan is still running
                        if (scanState != 5) {
                            // The dialog is set up with mode 0 here and mode 1 for the path scan,
                            // and is shown before the scan starts so that stage results have a
                            // visible target.
                            menuDialog.init(0);
                            menuDialog.setOptListener(new ScanDialogCallback(this));
                            menuDialog.show();
                            // Flags are handed over before scanApps.
                            scanController.setScanFlags(buildScanFlags());
                            scanController.scanApps();
                        } else {
                            menuDialog.show();
                        }
                    }
                }

                break;
            case 2:
                if (clickGuard.tryAcquire()) {
                    Intent intentSetting = new Intent(this,
                            SettingActivity.class);
                    startActivity(intentSetting);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 3:
                // A result of -1 is treated as no network and opens a dialog offering network
                // settings or cancel.
                networkState = NetworkTypeHelper.getNetworkType(this);

                if (networkState == -1) {

                    messageDialog.setText(R.id.dialog_title, getString(R.string.neterror));
                    messageDialog.setText(R.id.dialog_info, getString(R.string.check_network));
                    messageDialog.setText(R.id.dialog_yes, getString(R.string.set));
                    messageDialog.setOnClickListener(R.id.dialog_yes, new OpenNetworkSettingsListener(this));
                    messageDialog.setText(R.id.dialog_no, getString(R.string.cancel));
                    messageDialog.setOnClickListener(R.id.dialog_no, new NetworkDialogCancelListener(this));
                    messageDialog.show();
                } else {

                    // An update starts only when no scan is flagged, the engine is idle and no
                    // update is running.
                    if (!ScanController.isScanning && scanController.getState() != 5) {
                        if (!ScanController.isUpdating) {
                            scanProgressDialog = new UpdateDialog(this);
                            scanProgressDialog.show();
                            scanCallback = new MainCallback(this);
                            // The worker thread runs UpdateRunnable, which only posts
                            // refreshRunnable back to the main handler.
                            new Thread(new UpdateRunnable(this)).start();
                        } else {
                            Toast.makeText(this, R.string.update_justnow, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {

                        Toast.makeText(this, R.string.scaning_cannotupdate, Toast.LENGTH_SHORT)
                                .show();
                    }

                }
                break;

            case 4:
                if (clickGuard.tryAcquire()) {
                    Intent intentAbout = new Intent(this,
                            HelpActivity.class);
                    startActivity(intentAbout);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 5:
                // Runs before the guard check, so the button state refreshes even when the guard
                // turns the tap away.
                refreshButtonState();
                if (clickGuard.tryAcquire()) {
                    Intent intentScanLog = new Intent(this, ScanLogActivity.class);
                    startActivity(intentScanLog);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 6:
                if (clickGuard.tryAcquire()) {

                    if (ScanController.isUpdating) {
                        Toast.makeText(this, R.string.updating_cannotscan,
                                Toast.LENGTH_SHORT).show();
                    } else {

                        scanState = scanController.getState();

                        if (scanState != 5) {
                            Intent intentFile = new Intent();
                            intentFile
                                    .setClass(this, FileList.class);
                            // Request code 1 is the one onActivityResult looks for to start a path
                            // scan.
                            startActivityForResult(intentFile, 1);
                        } else {
                            menuDialog.show();
                        }
                    }

                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only an OK result from FileList counts; cancelling the list does nothing.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            // Clears the previous list object before the field is pointed at the newly returned
            // one.
            customPaths.clear();
            customPaths = bundle.getStringArrayList("pathlist");

            if (customPaths != null && customPaths.size() != 0) {
                menuDialog.init(1);
                menuDialog.setOptListener(new ScanDialogCallback(this));
                menuDialog.show();
                // CustomScanRunnable inherits UpdateRunnable's run, so this thread just posts a
                // version refresh.
                new Thread(new CustomScanRunnable(this)).start();

                scanController.setScanFlags(buildScanFlags());
                // The same flag mask as the app scan is set before the path list is handed to the
                // engine.
                scanController.scanPaths(customPaths);

            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.no_file), Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_resolve:
                if (scanController.getState() == 5) {
                    menuDialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, ScanResultActivity.class);
                    int grayTemp = settings.getInt("count_gray", 0);

                    int blackTemp = settings.getInt("count_black", 0);
                    intent.putExtra("count_gray", grayTemp);
                    intent.putExtra("count_black", blackTemp);
                    intent.putExtra("from_where", "scan_log");
                    startActivity(intent);
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        engineLabel = getResources().getString(R.string.engine);
        databaseLabel = getResources().getString(R.string.database);

        isActive = true;


        circleMenu = (CircleMenuView) findViewById(R.id.Rl);
        circleMenu.setRotateDrawableResource(R.mipmap.circle_bg);
        circleMenu.setRotateListener(this);

        progressBar = (CircleProgressBar) findViewById(R.id.scan_progressbar);
        scanButton = (Button) findViewById(R.id.scan_resolve);
        scanButton.setOnClickListener(this);

        settings = getSharedPreferences("setting", MODE_PRIVATE);

        avInfoPrefs = getSharedPreferences("avinfos", MODE_PRIVATE);
        engineVersionView = (TextView) findViewById(R.id.ev);
        dbVersionView = (TextView) findViewById(R.id.dv);

        iconLayout = (FrameLayout) findViewById(R.id.avlpro_icon);
        iconLayout.setVisibility(View.GONE);
        // Screen centre in pixels and a 12.5dp icon radius converted to pixels.
        screenCenterX = getResources().getDisplayMetrics().widthPixels / 2.0;
        screenCenterY = getResources().getDisplayMetrics().heightPixels / 2.0;
        iconRadius = DensityUtil.dipToPx(this, 12.5F);
        messageDialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        menuDialog = new ScanDialog(this);
        menuView = menuDialog;

        if (scanController == null) {
            scanController = new ScanController(this, menuView);
        }
        handler = new Handler();
        refreshRunnable = new RefreshRunnable(this);

    }

    @Override
    protected void onDestroy() {
        menuDialog.dismiss();
        messageDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            if (scanController.getState() == 5) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                scanController.stop();
                System.gc();
                System.exit(0);
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isForeground = true;
        // Missing keys give null, which StringBuilder appends as "null" until the posted refresh
        // overwrites both labels with the engine's versions.
        String engineVersion = settings.getString("EngVersion", null);
        String dbVersion = settings.getString("LibVersion", null);

        engineVersionView.setText(new StringBuilder(String.valueOf(engineLabel))
                .append(":").append(engineVersion).toString());
        dbVersionView.setText(new StringBuilder(String.valueOf(databaseLabel))
                .append(":").append(dbVersion).toString());

        refreshButtonState();
        super.onResume();
    }

    /**
     * 经扫描服务扫描应用或路径, 进度显示在扫描对话框; 状态 5 表示扫描中
     */
    static class ScanController implements ScanCallback {
        /**
         * Static and shared with MainCallback and the activity, so every instance sees the same
         * update and scan state.
         */
        static boolean isUpdating;
        /**
         * True when the last start call returned 0; cleared when a scan finishes or is cancelled.
         */
        static boolean isScanning;
        private final ScanDialog statusView;
        private int scanFlags;

        ScanController(Context context, ScanDialog statusView) {
            this.statusView = statusView;
        }

        int getState() {
            // Any nonzero engine scan state is reported as 5, the busy value the activity checks;
            // zero stays 0.
            return ScanServiceHolder.getEngine().getScanState() != 0 ? 5 : 0;
        }

        void setScanFlags(int flags) {
            scanFlags = flags;
        }

        void scanApps() {
            // A return value of 0 from the engine counts as a started scan.
            isScanning = ScanServiceHolder.getEngine().startScan(this) == 0;
        }

        void scanPaths(ArrayList paths) {
            isScanning = ScanServiceHolder.getEngine().startScanDirs(paths, this) == 0;
        }

        void stop() {
            ScanServiceHolder.getEngine().stopScan();
        }

        @Override
        public void onScanResult(ScanResult result) {
            // Stage 2 goes to update, 3 to onScanFinished and 4 to onScanCancelled; stages 3 and 4
            // also clear isScanning. Any other stage is ignored.
            switch (result.getStage()) {
                case 2:
                    statusView.update(result);
                    break;
                case 3:
                    isScanning = false;
                    statusView.onScanFinished(result);
                    break;
                case 4:
                    isScanning = false;
                    statusView.onScanCancelled(result);
                    break;
            }
        }

        @Override
        public boolean shouldNotifyResult() {
            // Asks the service to notify about results only while the main screen is not in the
            // foreground.
            return !isForeground;
        }
    }

    /**
     * 扫描对话框的按钮: 取消扫描、完成, 或有风险时打开扫描结果
     */
    static class ScanDialogCallback implements View.OnClickListener {
        private final MainActivity activity;

        ScanDialogCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Option 2 opens the results only when risky or malicious items were found, and always
            // dismisses the dialog. Option 0 stops the scan but leaves the dialog open. Option 1
            // only dismisses.
            switch (activity.menuDialog.getSelectedOption()) {
                case 2:
                    if (activity.menuDialog.getRiskCount() > 0 || activity.menuDialog.getMaliciousCount() > 0) {
                        activity.startActivity(new Intent(activity, ScanResultActivity.class));
                    }
                    activity.menuDialog.dismiss();
                    break;
                case 0:
                    activity.scanController.stop();
                    break;
                case 1:
                    activity.menuDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * 更新的回调: 结束后刷新版本
     */
    static class MainCallback implements AVLUpdateCallback {
        private final MainActivity activity;

        MainCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void updateStart() {
            // Blocks new scans until updateEnd clears the flag.
            ScanController.isUpdating = true;
        }

        @Override
        public void updateProgress(int progress) {
        }

        @Override
        public void updateEnd(int ret) {
            // Cleared whatever ret is; the refresh is posted so the views change on the main
            // thread.
            ScanController.isUpdating = false;
            activity.handler.post(activity.refreshRunnable);
        }
    }

    /**
     * Confirm button of the network-error dialog: closes the dialog, then opens the system
     * wireless settings.
     */
    static class OpenNetworkSettingsListener implements View.OnClickListener {
        private final MainActivity activity;

        OpenNetworkSettingsListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.messageDialog.dismiss();
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Cancel button of the network-error dialog; it only closes the dialog.
     */
    static class NetworkDialogCancelListener implements View.OnClickListener {
        private final MainActivity activity;

        NetworkDialogCancelListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.messageDialog.dismiss();
        }
    }

    /**
     * 更新对话框打开后 (或自定义扫描开始时) 刷新版本显示
     */
    static class UpdateRunnable implements Runnable {
        private final MainActivity activity;

        UpdateRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Posting through handler moves the view updates onto the main thread even when this
            // runs on a worker thread.
            activity.handler.post(activity.refreshRunnable);
        }
    }

    /**
     * 自定义扫描开始时刷新界面
     */
    static class CustomScanRunnable extends UpdateRunnable {
        /**
         * Adds nothing to UpdateRunnable; it runs the same refresh post.
         */
        CustomScanRunnable(MainActivity activity) {
            super(activity);
        }
    }

    /**
     * 显示引擎与病毒库的版本
     */
    static class RefreshRunnable implements Runnable {
        private final MainActivity activity;

        RefreshRunnable(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Asks with request type 0. Entries named "Eng" update the engine label, and every
            // other entry updates the database label.
            for (Object item : fetchVersionInfos(activity, 0)) {
                VersionInfo info = (VersionInfo) item;
                if ("Eng".equals(info.name)) {
                    engineVersionView.setText(activity.engineLabel + ":" + info.version);
                } else {
                    dbVersionView.setText(activity.databaseLabel + ":" + info.version);
                }
            }
        }
    }
}
