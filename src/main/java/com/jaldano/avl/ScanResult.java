package com.jaldano.avl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.avl.db.AppInfoDb;
import com.jaldano.util.AppUtil;
import com.jaldano.util.ResultComparator;
import com.jaldano.view.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ScanResult extends Activity {
    String clearFailText;
    String clearFileText;
    String clearSuccessText;
    Button clearAllButton;
    boolean deleting = false;
    MessageDialog dialog;
    InsertAppReceiver insertReceiver;
    IntentFilter receiverFilter;
    SharedPreferences prefs;
    ResultSelectionListener itemListener;
    CheckBox selectAllBox;
    TextView selectAllText;
    int blackCount;
    int grayCount;
    ResultListAdapter resultAdapter;
    ArrayList results;
    ArrayList pendingDeletes;
    private String pendingPackage;
    private ArrayList pendingRemovals;
    private ListView appListView;
    private RelativeLayout resultLayout;
    String selectAllLabel; // 全部选定
    String invertLabel; // 反选
    
    /**
     * 应用已不存在时，删除扫描结果中的对应item
     * @param pkg
     */
    private void removeResult(String pkg) {
        if (AppUtil.isAppInstalled(pkg, getApplicationContext())) {
            return;
        }
        AppInfo pkgInfo = null;
        for (Iterator i = results.iterator(); i.hasNext();) {
            AppInfo info = (AppInfo) i.next();
            if (pkg.equals(info.getPackageName())) {
                pkgInfo = info;
                if (info.getLevel() == 1) {
                    if (grayCount > 0) {
                        grayCount--;
                    }
                } else if (info.getLevel() == 2) {
                    if (blackCount > 0) {
                        blackCount--;
                    }
                }
                break;
            }
        }
        results.remove(pkgInfo);
    }
    
    /**
     * 逐个清理待删除的应用或文件
     */
    final void deleteNext() {
        if (!deleting || pendingDeletes == null || pendingDeletes.size() == 0) {
            deleting = false;
            return;
        }

        pendingPackage = ((AppInfo) pendingDeletes.get(0)).getPackageName();
        if (pendingPackage == null) {
            File node = new File(((AppInfo) pendingDeletes.get(0)).getFilePath());
            if (node.exists()) {
                FileDeleteTask task = new FileDeleteTask(this, node);
                task.execute();
            }
            pendingDeletes.remove(0);

        } else {
            Uri pkg = Uri.parse("package:" + pendingPackage);
            Intent propers = new Intent("android.intent.action.DELETE", pkg);

            startActivityForResult(propers, 0);
            pendingDeletes.remove(0);

        }
    }

    /**
     * 刷新列表及清理按钮状态
     */
    final void refreshView() {
        resultAdapter.setData(results);
        resultAdapter.notifyDataSetChanged();
        if (blackCount == 0 && grayCount == 0) {
            resultLayout.setVisibility(View.GONE);
            appListView.setVisibility(View.GONE);
            clearAllButton.setVisibility(View.GONE);
            clearAllButton.setBackgroundResource(R.drawable.file_switch_off);
            clearAllButton.setEnabled(false);
        } else {
        	resultLayout.setVisibility(View.VISIBLE);
            appListView.setVisibility(View.VISIBLE);
            clearAllButton.setVisibility(View.VISIBLE);	
            if (resultAdapter.getSelectedCount() == 0) {
                clearAllButton.setBackgroundResource(R.drawable.file_switch_off);
                clearAllButton.setEnabled(false);
            } else {
                clearAllButton.setBackgroundResource(R.drawable.clear_btn);
                clearAllButton.setEnabled(true);
            }
        }

        SharedPreferences.Editor poResult = prefs.edit();
        poResult.putInt("count_gray", grayCount);
        poResult.putInt("count_black", blackCount);
        poResult.commit();
    }

    /**
     * 显示清理确认对话框
     */
    static void showClearDialog(ScanResult result) {
        result.dialog.setTitle(R.string.result_title);
        result.dialog.hideMessage();
        result.dialog.setPositiveButton("Yes", new ClearConfirmListener(result));
        result.dialog.setNegativeButton("No", new ClearCancelListener(result));
        result.dialog.show();
    }

    /**
     * 加载扫描结果数据
     * @return
     */
    public final ArrayList loadResults() {
        AppInfoDb db = new AppInfoDb(this);
        ArrayList recs = db.getAllApps();
        db.close();
        return recs;
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 0: {
            if (pendingPackage != null) {
                removeResult(pendingPackage);
                pendingPackage = null;
            }
            deleteNext();
            refreshView();
            break;
        }
        }
    }

    /**
     * 创建扫描结果列表
     */
    protected void onCreate(Bundle state) {
        super.onCreate(state);
       setContentView(R.layout.scan_result);
        Resources res = getResources();  
        selectAllLabel = res.getString(R.string.selectAll);
        invertLabel = res.getString(R.string.invertSelection);

        dialog = new MessageDialog(this);
        clearFileText = getString(R.string.clear_file);
        clearFailText = getString(R.string.clear_fail);
        clearSuccessText = getString(R.string.clear_success);


        prefs = getSharedPreferences("avinfos", MODE_PRIVATE);
        selectAllText = (TextView) findViewById(R.id.sr_selectedAll_txt);
        resultLayout = (RelativeLayout)findViewById(R.id.sr_s);
        selectAllText.setText(selectAllLabel);
        selectAllBox = (CheckBox) findViewById(R.id.sr_selectedAll);
        clearAllButton = (Button) findViewById(R.id.clearAllBtn);
        
        RelativeLayout title_img_layout = (RelativeLayout) findViewById(R.id.titlr_img_layout);
    	title_img_layout.setBackgroundResource(R.drawable.scan_result_btn);
        title_img_layout.setOnClickListener(new  ResultTitleClickListener(this));
       TextView  title_txt = ((TextView)findViewById(R.id.titlr_txt));
        title_txt.setText(R.string.scan_results);
        
        clearAllButton.setOnClickListener(new ClearAllClickListener(this));
        selectAllBox
                .setOnCheckedChangeListener(new SelectAllCheckListener(this));
       
        pendingRemovals =  new ArrayList();
        pendingDeletes =  new ArrayList();

        appListView = (ListView) findViewById(R.id.avAppList);
        appListView.setEmptyView(findViewById(R.id.alert));
        blackCount = prefs.getInt("count_black", 0);
        grayCount = prefs.getInt("count_gray", 0);
        itemListener = new ResultSelectionListener(this);
        resultAdapter = new ResultListAdapter(this);
        resultAdapter.setSelectionListener(itemListener);
        resultAdapter.initSelection();
       results =  new ArrayList();
        results = loadResults();
        resultAdapter.setData(results);
        appListView.setAdapter(resultAdapter);
        appListView.setOnItemClickListener(new ResultItemClickListener(this));
        if (results != null) {
            if (results.size() != 0) {
            	resultLayout.setVisibility(View.VISIBLE);	
                Collections.sort(results, new ResultComparator());
                refreshView();
            } else {
            	resultLayout.setVisibility(View.GONE);
                appListView.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
            }
        } else {
        	resultLayout.setVisibility(View.GONE);
            appListView.setVisibility(View.GONE);
            clearAllButton.setVisibility(View.GONE);
        }

        insertReceiver = new InsertAppReceiver(this);
        receiverFilter = new IntentFilter("com.jaldano.avl.insertapp");
        receiverFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(insertReceiver, receiverFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(insertReceiver);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == 4) && (event.getRepeatCount() == 0)) {
            Intent s = new Intent(this, MainActivity.class);
            setResult(-1, s);
            finish();
            overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
        }

        return false;
    }

    protected void onResume() {
        super.onResume();

        int i = pendingRemovals.size();

        if (i > 0) {
            for (int j = 0; j < i; j++) {
                String pkg = (String) pendingRemovals.get(j);
                removeResult(pkg);
            }
            pendingRemovals.clear();
        }

        refreshView();
    }
    
}
