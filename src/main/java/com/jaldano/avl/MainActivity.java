package com.jaldano.avl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.avl.model.VersionInfo;
import com.jaldano.sdk.UpdateChecker;
import com.jaldano.util.AppUtil;
import com.jaldano.util.ClickGuard;
import com.jaldano.util.DensityUtil;
import com.jaldano.view.CircleMenuView;
import com.jaldano.view.MenuSelectListener;
import com.jaldano.view.MessageDialog;
import com.jaldano.view.MyprogressBar;
import com.jaldano.view.ScanDialog;
import com.jaldano.view.ScanProgressDialog;
import com.jaldano.view.ScanStatusView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener,
        MenuSelectListener {

    private String engineLabel;
    private String databaseLabel;

    Handler handler;

    Runnable refreshRunnable;

    public static boolean isForeground = false;
    public static boolean isActive = false;
    public static TextView engineVersionView;
    public static TextView dbVersionView;

    MyprogressBar progressBar;
    Button scanButton;
    ScanController scanController;
    ScanDialog menuDialog;
    ScanStatusView menuView;
    ScanProgressDialog scanProgressDialog;

    double screenCenterX;

    double screenCenterY;
    double iconRadius;
    FrameLayout iconLayout;
    MessageDialog messageDialog;
    CircleMenuView circleMenu;
    double offsetX = 0.0;
    double offsetY = 0.0;

    int scanMode;
    int scanState;
    ArrayList customPaths = new ArrayList();

    boolean pendingUpdate = false;
    boolean scanning = true;
    MainCallback scanCallback;
    int networkState = 0;

    SharedPreferences settings;
    SharedPreferences avInfoPrefs;

    // Each entry is "status:version:..."; only entries with status "0" are taken.
    static List fetchVersionInfos(MainActivity activity, int requestType) {
        List list = null;
        String[] versions = new UpdateChecker(activity).queryVersions(requestType);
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
            for (Object item : list) {
            }
            return list;
        }
        return list;
    }

    public final void refreshButtonState() {
        scanning = true;
        handler.post(refreshRunnable);
        settings.getBoolean("IsEmpty", true);
        settings.getBoolean("LogHaveBlack", false);
        int tempBlack = avInfoPrefs.getInt("count_black", 0);
        int tempGray = avInfoPrefs.getInt("count_gray", 0);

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
    public final void onMenuItemSelected(int itemId) {
        CircleMenuView.reset();

        switch (itemId) {

            case 1:
                if (ClickGuard.isClickAllowed()) {

                    if (ScanController.isUpdating) {
                        Toast.makeText(this, R.string.updating_cannotscan,
                                0).show();
                    } else {

                        scanState = scanController.getState();

                        // state 5: a scan is still running
                        if (scanState != 5) {
                            menuDialog.reset();
                            menuDialog.clearProgress();
                            menuDialog.clearResults();
                            menuDialog.setCallback(new ScanDialogCallback(this));
                            menuDialog.setScanType("app");
                            menuDialog.show();
                            ScanDialog.results.clear();
                            scanController.setScanFlags(buildScanFlags());
                            scanController.scanApps();
                        } else {
                            menuDialog.show();
                        }
                    }
                }

                break;
            case 2:
                if (ClickGuard.isClickAllowed()) {
                    Intent intentSetting = new Intent(this,
                            SettingActivity.class);
                    startActivity(intentSetting);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 3:
                networkState = AppUtil.getNetworkState(this);

                if (networkState == -1) {

                    messageDialog.setTitleText(getString(R.string.neterror));
                    messageDialog.setMessageText(getString(R.string.check_network));
                    messageDialog.setPositiveButton(getString(R.string.set), new OpenNetworkSettingsListener(this));
                    messageDialog.setNegativeButton(getString(R.string.cancel), new NetworkDialogCancelListener(this));
                    messageDialog.show();
                } else {

                    if (!ScanController.isScanning && scanController.getState() != 5) {
                        if (!ScanController.isUpdating) {
                            scanProgressDialog = new ScanProgressDialog(this);
                            scanProgressDialog.show();
                            scanCallback = new MainCallback(this);
                            new Thread(new UpdateRunnable(this)).start();
                        } else {
                            Toast.makeText(this, R.string.update_justnow, 0)
                                    .show();
                        }
                    } else {

                        Toast.makeText(this, R.string.scaning_cannotupdate, 0)
                                .show();
                    }

                }
                break;

            case 4:
                if (ClickGuard.isClickAllowed()) {
                    Intent intentAbout = new Intent(this,
                            AboutActivity.class);
                    startActivity(intentAbout);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 5:
                refreshButtonState();
                if (ClickGuard.isClickAllowed()) {
                    Intent intentScanLog = new Intent(this, ScanLog.class);
                    startActivity(intentScanLog);
                    overridePendingTransition(R.anim.anim_in_below,
                            R.anim.anim_out_above);
                }
                break;

            case 6:
                if (ClickGuard.isClickAllowed()) {

                    if (ScanController.isUpdating) {
                        Toast.makeText(this, R.string.updating_cannotscan,
                                0).show();
                    } else {

                        scanState = scanController.getState();

                        if (scanState != 5) {
                            Intent intentFile = new Intent();
                            intentFile
                                    .setClass(this, FileList.class);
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
        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            customPaths.clear();
            customPaths = bundle.getStringArrayList("pathlist");

            if (customPaths != null && customPaths.size() != 0) {
                menuDialog.reset();

                menuDialog.clearProgress();
                menuDialog.clearResults();
                menuDialog.setCallback(new ScanDialogCallback(this));
                menuDialog.setScanType("Custom");
                menuDialog.show();
                new Thread(new CustomScanRunnable(this)).start();

                scanController.setScanFlags(buildScanFlags());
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
                    intent.setClass(this, ScanResult.class);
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
        circleMenu.init();
        circleMenu.setOnMenuSelectListener(this);

        progressBar = (MyprogressBar) findViewById(R.id.scan_progressbar);
        scanButton = (Button) findViewById(R.id.scan_resolve);
        scanButton.setOnClickListener(this);

        settings = getSharedPreferences("setting", MODE_PRIVATE);

        avInfoPrefs = getSharedPreferences("avinfos", MODE_PRIVATE);
        engineVersionView = (TextView) findViewById(R.id.ev);
        dbVersionView = (TextView) findViewById(R.id.dv);

        iconLayout = (FrameLayout) findViewById(R.id.avlpro_icon);
        iconLayout.setVisibility(View.GONE);
        screenCenterX = getResources().getDisplayMetrics().widthPixels / 2.0;
        screenCenterY = getResources().getDisplayMetrics().heightPixels / 2.0;
        iconRadius = DensityUtil.dipToPx(this, 12.5F);
        messageDialog = new MessageDialog(this);
        menuDialog = new ScanDialog(this, new MainCallback(this));
        menuView = menuDialog.getStatusView();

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
        CircleMenuView.reset();
        isForeground = true;
        String engineVersion = settings.getString("EngVersion", null);
        String dbVersion = settings.getString("LibVersion", null);

        engineVersionView.setText(new StringBuilder(String.valueOf(engineLabel))
                .append(":").append(engineVersion).toString());
        dbVersionView.setText(new StringBuilder(String.valueOf(databaseLabel))
                .append(":").append(dbVersion).toString());

        refreshButtonState();
        super.onResume();
    }

}
