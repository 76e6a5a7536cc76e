/*
 * Startup screen that prepares services, screen metrics and stored engine data, then hands over to
 * MainActivity. onCreate opens the "setting" preferences with one shared editor, starts the
 * protect service when enabled and not running, records display sizes in DensityUtil's static
 * fields and starts InitThreadRunnable. That thread writes engine and database versions, clears
 * old scan data by the saved cycle and rate-limits update checks through the shared editor,
 * commits once, then opens MainActivity and finishes.
 */
package com.jaldano.avl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.jaldano.avl.service.NoticeService;
import com.jaldano.avl.service.ProtectService;
import com.jaldano.avl.service.ShowUpdate;
import com.jaldano.avl.clean.ScanDbHelper;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.engine.TaskRunner;
import com.jaldano.avl.util.NetworkTypeHelper;
import com.jaldano.util.AppUtil;
import com.jaldano.util.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends Activity {
    SharedPreferences settings;
    
    /**
     * Shared by clearOldLogs, checkUpdate and the init thread; the writes persist only at the
     * commit in InitThreadRunnable.
     */
    SharedPreferences.Editor settingsEditor;
    
    final String bootServiceName = "com.jaldano.avl.service.BootService";

    final String protectServiceName = "com.jaldano.avl.service.ProtectService";

    /**
     * 按清理周期删除过期日志（时间以秒计）
     */
    static void clearOldLogs(StartActivity activity, int cycle) {
        // Cycle is the index chosen in settings: 0 never clears, and a value above 3 reaches
        // default and does nothing.
        if (cycle != 0) {
            // Times are whole seconds since the epoch kept as int; with no stored time the value
            // is 0, so the first check passes.
            int lastClearTime = activity.settings.getInt("LastClearTime", 0);
            int now = (int) (System.currentTimeMillis() / 1000);
            switch (cycle) {
            case 1:
                // 604800 s is 7 days, 1209600 s is 14 and 2592000 s is 30. Example: cycle 1, last
                // clear at 1000000, now 1604800 differs by exactly 604800, so data is cleared and
                // the stamp moves to now.
                if (now - lastClearTime >= 604800) {
                    ScanDbHelper.clearScanData();
                    activity.settingsEditor.putInt("LastClearTime", now);
                }
                break;
            case 2:
                if (now - lastClearTime >= 1209600) {
                    ScanDbHelper.clearScanData();
                    activity.settingsEditor.putInt("LastClearTime", now);
                }
                break;
            case 3:
                if (now - lastClearTime >= 2592000) {
                    ScanDbHelper.clearScanData();
                    activity.settingsEditor.putInt("LastClearTime", now);
                }
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * 检查更新
     */
    public final void checkUpdate() {
        Date now = new Date();
        // A day key, so the counter below restarts when the calendar date changes.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        String currentDate = formatter.format(now);
        // The "NULL" default never equals a formatted date, so the first run takes the new-day
        // branch.
        String checkUpdateTime = settings.getString("checkUpdate_time", "NULL");
        if (currentDate.equals(checkUpdateTime) ) {
            int checkNumber = settings.getInt("check_number", 0);
            // At most three attempts per day: the new-day branch sets the count to 1, two same-day
            // calls raise it to 2 and 3, and later calls do nothing. The count rises even when
            // there is no network.
            if (checkNumber < 3) {
            	int netType = NetworkTypeHelper.getNetworkType(this);
                if(netType != -1){	
                Intent i = new Intent(this, ShowUpdate.class);
                i.putExtra("netType", netType);
                startService(i);
                }
                checkNumber++;
                settingsEditor.putInt("check_number", checkNumber);
            }
        } else {
            int netType = NetworkTypeHelper.getNetworkType(this);
            if (netType != -1) {
                Intent intent = new Intent(this,
                        ShowUpdate.class);
                intent.putExtra("netType", netType);
                startService(intent);
            }
            settingsEditor.putString("checkUpdate_time", currentDate);
            settingsEditor.putInt("check_number", 1);
        }
    }

    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.start);
        settings = getSharedPreferences("setting", MODE_PRIVATE);
        settingsEditor = settings.edit();
        //开机默认启动电话拦截服务
        boolean blocker = settings.getBoolean("callblocker_service", true);
        if (blocker) {
            AppUtil.isServiceRunning(this,bootServiceName);
        }
        
        //保护服务
        boolean proService = settings.getBoolean("Protect_service", true);
        if (proService) {
        	// Starts the protect service only when enabled, default on, and not already running.
        	boolean isStart = AppUtil.isServiceRunning(this,protectServiceName);
        	if(!isStart){
	            Intent intent = new Intent(this, ProtectService.class);
	            startService(intent);
        	}
        }

        // 初始化屏幕信息
        DensityUtil.densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Size in dp rounded to nearest: 1280 px at density 1.5 is 853.33, plus 0.5 and truncated
        // gives 853.
        DensityUtil.heightDip=(int)(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density + 0.5f);
        DensityUtil.widthDip=(int)(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density + 0.5f);
        DensityUtil.screenWidth=DensityUtil.getScreenWidth(this);
        DensityUtil.screenHeight=DensityUtil.getScreenHeight(this);
        Rect frame = new Rect(); 
        // The top of the visible display frame is stored as the status bar height.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
        DensityUtil.statusBarHeight=frame.top;
       
        // Setup runs off the main thread so the start layout stays on screen meanwhile.
        new Thread(new InitThreadRunnable(this)).start();    
        boolean showBar = settings
                .getBoolean("title_bar_icon", false);
        Intent intent = new Intent(this, NoticeService.class);
        if (showBar) {
            startService(intent);
        } else {
            stopService(intent);
        }
       
    }

    /**
     * 覆盖返回键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press returns false without the base class; held-key repeats and other keys
        // go to the base class.
        return ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) ? false : super
                .onKeyDown(keyCode, event));
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * 启动: 引擎初始化、扫描服务与版本 (当前版本的 TaskRunner.initData), 日志清理与升级检查, 然后进入主界面
     */
    static class InitThreadRunnable implements Runnable {
        private final StartActivity activity;

        InitThreadRunnable(StartActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Engine setup runs before the versions are read from EngineUpdater.
            TaskRunner.initData();
            activity.settingsEditor.putString("EngVersion", EngineUpdater.getEngineVersion());
            activity.settingsEditor.putString("LibVersion", EngineUpdater.getVirusDatabaseVersion());
            clearOldLogs(activity, activity.settings.getInt("clear_log", 0));
            activity.checkUpdate();
            // One commit covers the versions, the clear time and the check counter written above.
            activity.settingsEditor.commit();
            activity.startActivity(new Intent(activity, MainActivity.class));
            // Finishing after the start call removes this screen from the back stack.
            activity.finish();
        }
    }
}
