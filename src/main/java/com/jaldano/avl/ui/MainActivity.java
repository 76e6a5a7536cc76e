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

public class MainActivity extends BaseActivity implements
        ScanCallback, RotateListener {

    private CircleMenuView circleMenu;

    private RateLimiter permissionChecker;

    private boolean resumed;

    private TextView engineVersionView;

    private TextView sigLibVersionView;

    private BroadcastReceiver updateReceiver;

    private ScanDialog scanMenu;

    private UpdateDialog scanner;

    private ScanEngine scanEngine;

    private CommonDialog netErrorDialog;

    private Button scanResultButton;

    private CircleProgressBar scanProgressBar;

    private View.OnClickListener menuClickListener;

    private void handleSelectedFiles(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            ToastUtil.show(R.string.no_files);
            return;
        }
        showScanMenu(1);
        if (scanEngine.startScanDirs(paths, this) == 0) {
            scanMenu.show();
        }
    }

    private void updateProgress(boolean show, int progress) {
        scanProgressBar.setArcValue(progress);
        if (show && scanProgressBar.getVisibility() != View.VISIBLE) {
            scanProgressBar.setVisibility(View.VISIBLE);
        } else if (!show && scanProgressBar.getVisibility() == View.VISIBLE) {
            scanProgressBar.setVisibility(View.GONE);
        }
    }

    private void showScanMenu(int state) {
        if (null == scanMenu) {
            scanMenu = new ScanDialog(this);
        }
        scanMenu.init(state);
        scanMenu.setOptListener(getMenuClickListener());
    }

    private void updateVersionInfo() {
        engineVersionView.setText(String.format(getString(R.string.engine_ver_xxx),
                AppPreferences.getInstance().getEngineVersion()));
        sigLibVersionView.setText(String.format(getString(R.string.sig_lib_ver_xxx),
                AppPreferences.getInstance().getSigLibVersion()));
    }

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

    private void startScan() {
        // 扫描状态 0 表示空闲
        if (scanEngine.getScanState() == 0) {
            AppLog.debug(Log.VERBOSE, "toScanApp idle");
            showScanMenu(0);
            if (scanEngine.startScan(this) == 0) {
                scanMenu.show();
            }
        } else {
            AppLog.debug(Log.VERBOSE, "toScanApp not idle");
            resumeScanMenu();
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void handleScanClick() {
        if (scanEngine.getScanState() != 0) {
            ToastUtil.show(R.string.scanning_in_progress);
        } else if (NetworkTypeHelper.getNetworkType(this) == -1) {
            showNetworkErrorDialog();
        } else {
            scanner.show();
        }
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void openScanLog() {
        startActivity(new Intent(this, ScanLogActivity.class));
    }

    private void requestStoragePermission() {
        requestPermissions(new io.reactivex.functions.Consumer<com.tbruyelle.rxpermissions2.Permission>() {
            @Override
            public void accept(com.tbruyelle.rxpermissions2.Permission permission) {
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
            startActivityForResult(new Intent(this, SelectFileActivity.class), 0);
        } else {
            resumeScanMenu();
        }
    }

    private void resumeScanMenu() {
        if (null == scanMenu) {
            int state = scanEngine.getRiskCount();
            if (state != -1) {
                showScanMenu(state);
                if (scanEngine.removeCallback(this)) {
                    scanMenu.show();
                }
            }
        } else {
            scanMenu.show();
        }
    }

    private View.OnClickListener getMenuClickListener() {
        if (null == menuClickListener) {
            menuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (scanMenu.getSelectedOption()) {
                        case 2:
                            if (scanMenu.getRiskCount() > 0 || scanMenu.getMaliciousCount() > 0) {
                                startActivity(new Intent(MainActivity.this, ScanResultActivity.class));
                            }
                            scanMenu.dismiss();
                            break;
                        case 0:
                            scanEngine.stopScan();
                            break;
                        case 1:
                            scanMenu.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return menuClickListener;
    }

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
            updateReceiver = null;
        }
    }

    @Override
    public boolean isResultVisible() {
        return !resumed && (scanMenu == null || !scanMenu.isShowing());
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
        if (!permissionChecker.tryAcquire()) {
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
            case 3:
                handleScanClick();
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
        scanEngine = ScanServiceHolder.getEngine();
        permissionChecker = new RateLimiter(); // Avoid fast clicking
    }

    @Override
    protected void initListeners() {
        circleMenu.setRotateDrawableResource(R.mipmap.circle_bg);
        circleMenu.setRotateListener(this);
    }

    @Override
    protected void initData() {
        scanner = new UpdateDialog(this);
        requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            handleSelectedFiles(data.getStringArrayListExtra("selected_paths"));
        }
    }

    @Override
    protected void onDestroy() {
        if (null != scanner) {
            scanner.cancel();
        }
        if (null != scanMenu) {
            scanMenu.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
        resumed = true;
        updateVersionInfo();
        updateScanResultButton();
    }

    public void onScanResult(View view) {
        startActivity(new Intent(this, ScanResultActivity.class));
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onScanResult(ScanResult result) {
        switch (result.getStage()) {
            case 2:
                scanMenu.update(result);
                updateProgress(true, result.getPercent());
                break;
            case 3:
                scanMenu.onScanFinished(result);
                updateProgress(false, 0);
                break;
            case 4:
                scanMenu.onScanCancelled(result);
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
