/*
 * Home screen that drives scans through the ScanEngine from ScanServiceHolder. A rotating circle
 * menu reports sector indexes, throttled by a RateLimiter, that start a full scan, open settings,
 * update, help or the scan log, or request storage permission and then pick files in
 * SelectFileActivity for a directory scan. One ScanDialog is reused for both scan kinds and, with
 * the circular progress bar, is fed by onScanResult. A receiver registered between onStart and
 * onStop refreshes the result button and version labels on broadcast, and onResume refreshes them
 * as well.
 */
package com.jaldano.avl.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.clean.ScanCallback;
import com.jaldano.avl.clean.ScanEngine;
import com.jaldano.avl.clean.ScanResult;
import com.jaldano.avl.clean.ScanServiceHolder;
import com.jaldano.avl.update.UpdateDialog;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.ui.scanlog.ScanLogActivity;
import com.jaldano.avl.ui.scanlog.ScanResultActivity;
import com.jaldano.avl.ui.setting.HelpActivity;
import com.jaldano.avl.ui.setting.SettingActivity;
import com.jaldano.avl.util.NetworkTypeHelper;
import com.jaldano.avl.util.RateLimiter;
import com.jaldano.avl.widgets.CircleMenuView;
import com.jaldano.avl.widgets.CircleProgressBar;
import com.jaldano.avl.widgets.RotateListener;
import com.jaldano.avl.widgets.ToastUtil;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.jaldano.avl.widgets.dialog.ScanDialog;

import java.util.List;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.functions.Consumer;

public class MainActivity extends BaseActivity implements
        ScanCallback, RotateListener {

    private CircleMenuView circleMenu;

    private RateLimiter clickLimiter;

    /**
     * True between onResume and onPause; read by shouldNotifyResult.
     */
    private boolean resumed;

    private TextView engineVersionView;

    private TextView sigLibVersionView;

    /**
     * Non-null only between onStart and onStop.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Created once and re-initialised for each scan; stays null until a scan is started or
     * attached from this instance.
     */
    private ScanDialog scanDialog;

    private UpdateDialog updateDialog;

    private ScanEngine scanEngine;

    private CommonDialog netErrorDialog;

    private Button scanResultButton;

    private CircleProgressBar scanProgressBar;

    private View.OnClickListener scanDialogListener;

    /**
     * Null or empty selections only show a toast. Otherwise the dialog is prepared with state 1
     * and shown only when startScanDirs returns 0.
     */
    private void handleSelectedFiles(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            ToastUtil.show(R.string.no_files);
            return;
        }
        showScanDialog(1);
        if (scanEngine.startScanDirs(paths, this) == 0) {
            scanDialog.show();
        }
    }

    /**
     * The arc value is set on every call, but visibility changes only when it differs from the
     * request: show=true with 40 makes the bar visible at 40, and show=false with 0 resets the arc
     * and hides it.
     */
    private void updateProgress(boolean show, int progress) {
        scanProgressBar.setArcValue(progress);
        if (show && scanProgressBar.getVisibility() != View.VISIBLE) {
            scanProgressBar.setVisibility(View.VISIBLE);
        } else if (!show && scanProgressBar.getVisibility() == View.VISIBLE) {
            scanProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the single dialog; init(state) prepares it for the new scan and the shared listener
     * is attached again each time.
     */
    private void showScanDialog(int state) {
        if (null == scanDialog) {
            scanDialog = new ScanDialog(this);
        }
        scanDialog.init(state);
        scanDialog.setOptListener(getScanDialogListener());
    }

    private void updateVersionInfo() {
        engineVersionView.setText(String.format(getString(R.string.engine_ver_xxx),
                AppPreferences.getInstance().getEngineVersion()));
        sigLibVersionView.setText(String.format(getString(R.string.sig_lib_ver_xxx),
                AppPreferences.getInstance().getSigLibVersion()));
    }

    /**
     * Built and shown by the builder on the first call; later calls re-show the same dialog.
     */
    private void showNetworkErrorDialog() {
        if (null == netErrorDialog) {
            netErrorDialog = new CommonDialog.Builder(this)
                    .setLayout(R.layout.avl_dialog)
                    .setText(R.id.dialog_title, getResources().getString(R.string.net_error))
                    .setText(R.id.dialog_info, getResources().getString(R.string.check_network))
                    .setText(R.id.dialog_yes, getResources().getString(R.string.set))
                    .setOnClickListener(R.id.dialog_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 跳到系统无线网络设置页
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(intent);
                            // Dismissed after launching the wireless settings so the dialog is
                            // gone when the user returns.
                            netErrorDialog.dismiss();
                        }
                    })
                    .setText(R.id.dialog_no, getResources().getString(R.string.cancel))
                    .setOnClickListener(R.id.dialog_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            netErrorDialog.dismiss();
                        }
                    })
                    .show();
        } else {
            netErrorDialog.show();
        }
    }

    /**
     * A running scan is never restarted; resumeScanDialog reattaches to it instead.
     */
    private void startScan() {
        // 扫描状态 0 表示空闲
        if (scanEngine.getScanState() == 0) {
            AppLog.debug(Log.VERBOSE, "toScanApp idle");
            showScanDialog(0);
            if (scanEngine.startScan(this) == 0) {
                scanDialog.show();
            }
        } else {
            AppLog.debug(Log.VERBOSE, "toScanApp not idle");
            resumeScanDialog();
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Checks run in order: an active scan shows a toast, then a network type of -1 shows the
     * network dialog, and only otherwise the update dialog created in initData opens.
     */
    private void openUpdate() {
        if (scanEngine.getScanState() != 0) {
            ToastUtil.show(R.string.scanning_in_progress);
        } else if (NetworkTypeHelper.getNetworkType(this) == -1) {
            showNetworkErrorDialog();
        } else {
            updateDialog.show();
        }
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void openScanLog() {
        startActivity(new Intent(this, ScanLogActivity.class));
    }

    /**
     * Granted opens the picker; a denial that may still be asked again only logs; a permanent
     * denial shows a toast and still opens the picker without the permission.
     */
    private void requestStoragePermission() {
        requestPermissions(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) {
                if (permission.granted) {
                    // Execute action when user granted this permission
                    AppLog.log(permission.name + " is granted.");
                    selectFiles();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // Just denied, you can request again
                    AppLog.log(permission.name + " is denied.");
                } else {
                    // Denied and do not ask again
                    AppLog.log(permission.name + " refuses to be asked again.");
                    ToastUtil.show(R.string.need_external_storage_permission);
                    selectFiles();
                }
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void selectFiles() {
        if (scanEngine.getScanState() == 0) {
            // Request code 0 is the one onActivityResult accepts.
            startActivityForResult(new Intent(this, SelectFileActivity.class), 0);
        } else {
            resumeScanDialog();
        }
    }

    /**
     * When this instance has no dialog, a mode of -1 from getScanMode shows nothing; otherwise the
     * dialog is prepared with that mode and shown only if attachCallback returns true.
     */
    private void resumeScanDialog() {
        if (null == scanDialog) {
            int mode = scanEngine.getScanMode();
            if (mode != -1) {
                showScanDialog(mode);
                if (scanEngine.attachCallback(this)) {
                    scanDialog.show();
                }
            }
        } else {
            scanDialog.show();
        }
    }

    private View.OnClickListener getScanDialogListener() {
        if (null == scanDialogListener) {
            scanDialogListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Option 2 opens ScanResultActivity only when risk or malicious counts are
                    // above zero, then dismisses; option 0 stops the scan and leaves the dialog
                    // open; option 1 only dismisses, so the scan keeps running and
                    // resumeScanDialog can show the same dialog again.
                    switch (scanDialog.getSelectedOption()) {
                        case 2:
                            if (scanDialog.getRiskCount() > 0 || scanDialog.getMaliciousCount() > 0) {
                                startActivity(new Intent(MainActivity.this, ScanResultActivity.class));
                            }
                            scanDialog.dismiss();
                            break;
                        case 0:
                            scanEngine.stopScan();
                            break;
                        case 1:
                            scanDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return scanDialogListener;
    }

    /**
     * Black count outranks gray: black 1 with gray 5 gives the black selector, black 0 with gray 2
     * gives gray, and both 0 give the normal selector.
     */
    private void updateScanResultButton() {
        long grayCount = AppPreferences.getInstance().getGrayCount();
        if (AppPreferences.getInstance().getBlackCount() > 0) {
            scanResultButton.setBackgroundResource(R.drawable.scan_result_black_selector);
        } else if (grayCount > 0) {
            scanResultButton.setBackgroundResource(R.drawable.scan_result_gray_selector);
        } else {
            scanResultButton.setBackgroundResource(R.drawable.scan_result_normal_selector);
        }
    }

    /**
     * A new receiver is created on each onStart and released in onStop, so broadcasts only reach a
     * started activity.
     */
    private void registerUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.jaldano.avl.APP_INSTALL_REMOVE".equals(action)) {
                    updateScanResultButton();
                } else if ("com.jaldano.avl.AVL_UPDATE_FINISH".equals(action)) {
                    updateVersionInfo();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaldano.avl.APP_INSTALL_REMOVE");
        filter.addAction("com.jaldano.avl.AVL_UPDATE_FINISH");
        registerReceiver(updateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        if (null != updateReceiver) {
            unregisterReceiver(updateReceiver);
            // Cleared so a second unregister call does nothing.
            updateReceiver = null;
        }
    }

    @Override
    public boolean shouldNotifyResult() {
        // True only when the activity is not resumed and no dialog is showing: paused with the
        // dialog dismissed gives true, while resumed always gives false.
        return !resumed && (scanDialog == null || !scanDialog.isShowing());
    }

    @Override
    protected boolean shouldShowTitleBar() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onSectorSelected(int sectorIndex) {
        // Taps refused by the limiter are dropped; indexes other than 1 to 6 do nothing.
        if (!clickLimiter.tryAcquire()) {
            return;
        }
        switch (sectorIndex) {
            case 1:
                // 扫描应用
                startScan();
                break;
            case 2:
                // 系统设置
                openSettings();
                break;
            // Update.
            case 3:
                openUpdate();
                break;
            case 4:
                // 帮助
                openHelp();
                break;
            case 5:
                // 扫描日志
                openScanLog();
                break;
            case 6:
                // 自定义扫描
                requestStoragePermission();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        circleMenu = (CircleMenuView) findViewById(R.id.circle_menu);
        scanResultButton = (Button) findViewById(R.id.scan_result);
        engineVersionView = (TextView) findViewById(R.id.engine_version);
        sigLibVersionView = (TextView) findViewById(R.id.sig_lib_version);
        scanProgressBar = (CircleProgressBar) findViewById(R.id.scan_progressbar);
        // Safe to call here because checkInitFailed already ran getEngine without an exception
        // before initViews.
        scanEngine = ScanServiceHolder.getEngine();
        clickLimiter = new RateLimiter(); // Avoid fast clicking
    }

    @Override
    protected void initListeners() {
        circleMenu.setRotateDrawableResource(R.mipmap.circle_bg);
        circleMenu.setRotateListener(this);
    }

    @Override
    protected void initData() {
        updateDialog = new UpdateDialog(this);
        // Asked at start without a callback, so the outcome is ignored here.
        requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "selected_paths" key matches the extra SelectFileActivity.onScan puts in its result.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            handleSelectedFiles(data.getStringArrayListExtra("selected_paths"));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialogs owned by this activity before its window is torn down.
        if (null != updateDialog) {
            updateDialog.cancel();
        }
        if (null != scanDialog) {
            scanDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while idle disconnects the service and ends the process; during a scan it sends
            // the user to the home screen so the scan keeps running.
            if (scanEngine.getScanState() == 0) {
                ScanServiceHolder.disconnect(this);
                System.exit(0);
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Labels and button are refreshed here because broadcasts are not received while the
        // activity is stopped.
        resumed = true;
        updateVersionInfo();
        updateScanResultButton();
    }

    /**
     * Opens the result list whatever the counts, unlike dialog option 2.
     */
    public void onScanResult(View view) {
        startActivity(new Intent(this, ScanResultActivity.class));
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onScanResult(ScanResult result) {
        // Requires a dialog created by showScanDialog before results arrive. Stage 2 updates the
        // dialog and shows progress at the result's percent; stages 3 and 4 pass the result to the
        // dialog and hide the bar; other stages are ignored.
        switch (result.getStage()) {
            case 2:
                scanDialog.update(result);
                updateProgress(true, result.getPercent());
                break;
            case 3:
                scanDialog.onScanFinished(result);
                updateProgress(false, 0);
                break;
            case 4:
                scanDialog.onScanCancelled(result);
                updateProgress(false, 0);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerUpdateReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterUpdateReceiver();
    }

}
