/*
 * Shows the stored scan results, lets the user select entries and removes the selected ones one at
 * a time. An entry with a package name is handed to the system uninstall screen, one without is
 * deleted as a file in the background, and each finished step starts the next. blackCount and
 * grayCount track level-1 and level-2 entries; they are read from and written back to
 * AppPreferences and decide whether the list and clear button are shown at all. A broadcast
 * receiver and onResume keep the list in step while the screen is open.
 */
package com.jaldano.avl.ui.scanlog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldano.avl.App;
import com.jaldano.avl.R;
import com.jaldano.avl.clean.CleanTasks;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.ui.MainActivity;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanResultActivity extends Activity {
    String clearFailText;
    String clearFileText;
    String clearSuccessText;
    Button clearAllButton;
    /**
     * True only while a clean-up run is in progress; deleteNext resets it once the queue is empty.
     */
    boolean deleting = false;
    CommonDialog dialog;
    InsertAppReceiver insertReceiver;
    IntentFilter receiverFilter;
    ResultSelectionListener itemListener;
    CheckBox selectAllBox;
    TextView selectAllText;
    /**
     * Count of level-1 (malicious) entries; grayCount counts level-2 (risky) ones. removeResult
     * never takes either below zero.
     */
    int blackCount;
    int grayCount;
    ResultListAdapter resultAdapter;
    ArrayList results;
    /**
     * Queue of records still to clean, consumed from the front by deleteNext and replaced with a
     * fresh selection snapshot on each confirm.
     */
    ArrayList pendingDeletes;
    /**
     * Package whose uninstall screen is open; set by deleteNext and cleared in onActivityResult
     * once its result is handled.
     */
    private String pendingPackage;
    /**
     * Package names whose results onResume removes before refreshing.
     */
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
        // If the package is still installed, for example because the user cancelled the uninstall
        // screen, the entry and counts are left untouched.
        if (PackageHelper.isPackageInstalled(getApplicationContext(), pkg)) {
            return;
        }
        ApkRecord pkgInfo = null;
        // Only the first record with this package is removed, and its danger level picks which
        // counter drops by one.
        for (Iterator i = results.iterator(); i.hasNext();) {
            ApkRecord info = (ApkRecord) i.next();
            if (pkg.equals(info.getPackageName())) {
                pkgInfo = info;
                if (info.getDangerLevel() == 2) {
                    if (grayCount > 0) {
                        grayCount--;
                    }
                } else if (info.getDangerLevel() == 1) {
                    if (blackCount > 0) {
                        blackCount--;
                    }
                }
                break;
            }
        }
        // If nothing matched, pkgInfo is still null and the list is unchanged.
        results.remove(pkgInfo);
    }
    
    /**
     * 逐个清理待删除的应用或文件
     */
    final void deleteNext() {
        // Also ends the run when the queue was never filled or deleting is false, so a stray call
        // after a run does nothing.
        if (!deleting || pendingDeletes == null || pendingDeletes.size() == 0) {
            deleting = false;
            return;
        }

        // The head record decides the path: with no package name it is treated as a plain file at
        // its path.
        pendingPackage = ((ApkRecord) pendingDeletes.get(0)).getPackageName();
        if (pendingPackage == null) {
            File node = new File(((ApkRecord) pendingDeletes.get(0)).getPath());
            // Deleted asynchronously; FileDeleteTask.onNext calls deleteNext again, so only one
            // deletion is in flight at a time.
            FileDeleteTask task = new FileDeleteTask(this, node);
            task.execute();
            // Removed right after starting, so the next deleteNext call sees the following record
            // at index 0.
            pendingDeletes.remove(0);

        } else {
            Uri pkg = Uri.parse("package:" + pendingPackage);
            // ACTION_DELETE with a package: URI opens the system uninstall screen. Request code 0
            // routes its result to onActivityResult, which continues the queue.
            Intent propers = new Intent("android.intent.action.DELETE", pkg);

            startActivityForResult(propers, 0);
            pendingDeletes.remove(0);

        }
    }

    /**
     * 刷新列表及清理按钮状态
     */
    final void refreshView() {
        // Hands the adapter the current list, which a reload may have replaced since the last
        // refresh.
        resultAdapter.setData(results);
        resultAdapter.notifyDataSetChanged();
        // Visibility follows the counters, not the list size: with both at zero everything is
        // hidden even if results still holds entries.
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
            // The clear button is enabled only when at least one entry in the current list is
            // selected. Selections for records no longer listed do not count.
            if (resultAdapter.getSelectedCount() == 0) {
                clearAllButton.setBackgroundResource(R.drawable.file_switch_off);
                clearAllButton.setEnabled(false);
            } else {
                clearAllButton.setBackgroundResource(R.drawable.clear_btn);
                clearAllButton.setEnabled(true);
            }
        }

        // Written back on each refresh so the stored counts match what this screen shows; the
        // receiver and FileDeleteTask read them back from here.
        AppPreferences.getInstance().setGrayCount(grayCount);
        AppPreferences.getInstance().setBlackCount(blackCount);
    }

    /**
     * 显示清理确认对话框
     */
    static void showClearDialog(ScanResultActivity result) {
        // Reuses the single dialog built in onCreate. Yes starts the clean-up through
        // ClearConfirmListener, and No only dismisses.
        result.dialog.setText(R.id.dialog_title, result.getString(R.string.result_title));
        result.dialog.getView(R.id.dialog_info).setVisibility(View.GONE);
        result.dialog.setText(R.id.dialog_yes, "Yes");
        result.dialog.setOnClickListener(R.id.dialog_yes, new ClearConfirmListener(result));
        result.dialog.setText(R.id.dialog_no, "No");
        result.dialog.setOnClickListener(R.id.dialog_no, new ClearCancelListener(result));
        result.dialog.show();
    }

    /**
     * 加载扫描结果数据
     * @return
     */
    public final ArrayList loadResults() {
        // Copies the DAO's list, so removals on this screen do not change the list the DAO
        // returned.
        return new ArrayList(App.getDao().getAppInfos());
    }

    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Request code 0 is the uninstall launched by deleteNext. resultCode is ignored because
        // removeResult itself checks whether the package is really gone.
        case 0: {
            if (pendingPackage != null) {
                removeResult(pendingPackage);
                // Cleared before deleteNext, which sets it again if the next record is a package.
                pendingPackage = null;
            }
            deleteNext();
            // Refreshing after continuing makes the list reflect both the removed entry and the
            // updated counts.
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

        // Created once and reused by every clear request.
        dialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        clearFileText = getString(R.string.clear_file);
        clearFailText = getString(R.string.clear_fail);
        clearSuccessText = getString(R.string.clear_success);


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
        // The counts come from preferences, not from the loaded list, so they can differ from
        // results.size().
        blackCount = (int) AppPreferences.getInstance().getBlackCount();
        grayCount = (int) AppPreferences.getInstance().getGrayCount();
        itemListener = new ResultSelectionListener(this);
        // The adapter is created before the data is loaded, and initSelection starts it with
        // nothing selected.
        resultAdapter = new ResultListAdapter(this);
        resultAdapter.setSelectionListener(itemListener);
        resultAdapter.initSelection();
       results =  new ArrayList();
        // Replaces the empty list created just above with the DAO load.
        results = loadResults();
        resultAdapter.setData(results);
        appListView.setAdapter(resultAdapter);
        appListView.setOnItemClickListener(new ResultItemClickListener(this));
        // refreshView runs only for a non-empty list; an empty one hides the result panel, list
        // and clear button directly.
        if (results != null) {
            if (results.size() != 0) {
            	resultLayout.setVisibility(View.VISIBLE);	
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
        receiverFilter = new IntentFilter("com.jaldano.avl.APP_INSTALL_REMOVE");
        // Maximum priority; for an ordered broadcast this receiver runs before lower-priority
        // ones.
        receiverFilter.setPriority(Integer.MAX_VALUE);
        // Registered here and unregistered in onDestroy, matching the activity's lifetime.
        registerReceiver(insertReceiver, receiverFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(insertReceiver);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first press of the back key (code 4); repeats from a held key are
        // ignored.
        if ((keyCode == 4) && (event.getRepeatCount() == 0)) {
            Intent s = new Intent(this, MainActivity.class);
            // -1 is RESULT_OK; the caller gets an Intent aimed at MainActivity.
            setResult(-1, s);
            finish();
            overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
        }

        // Returns false for every key, so this method never marks the event as handled.
        return false;
    }

    protected void onResume() {
        super.onResume();

        // Drains the queued package removals, then clears the list so each is applied once.
        int i = pendingRemovals.size();

        if (i > 0) {
            for (int j = 0; j < i; j++) {
                String pkg = (String) pendingRemovals.get(j);
                removeResult(pkg);
            }
            pendingRemovals.clear();
        }

        // Always refreshes, which also picks up selection and count changes made while the screen
        // was paused.
        refreshView();
    }

    /**
     * 风险列表: 名称、病毒名与勾选框; 选择按记录ID保存
     */
    static class ResultListAdapter extends BaseAdapter {
        private final ScanResultActivity activity;
        private ArrayList items = new ArrayList();
        /**
         * Selection is keyed by record ID, so it survives setData replacing the list with reloaded
         * records that keep their IDs.
         */
        private final LongSparseArray<ApkRecord> selected = new LongSparseArray<>();
        private ResultSelectionListener selectionListener;

        ResultListAdapter(ScanResultActivity activity) {
            this.activity = activity;
        }

        void setData(ArrayList list) {
            items = list;
        }

        void setSelectionListener(ResultSelectionListener listener) {
            selectionListener = listener;
        }

        void initSelection() {
            selected.clear();
        }

        void setSelected(ApkRecord item, boolean checked) {
            if (checked) {
                // Checking a record that is already selected just overwrites its entry; unchecking
                // removes it by ID.
                selected.put(item.getId(), item);
            } else {
                selected.remove(item.getId());
            }
        }

        boolean isSelected(ApkRecord item) {
            return selected.get(item.getId()) != null;
        }

        /**
         * 列表中已选中的记录
         */
        ArrayList getSelected() {
            // Walks the current items, so the result keeps list order and leaves out selected IDs
            // that are no longer in the list.
            ArrayList ret = new ArrayList();
            for (Object item : items) {
                if (isSelected((ApkRecord) item)) {
                    ret.add(item);
                }
            }
            return ret;
        }

        int getSelectedCount() {
            // Rebuilds the selected list on every call, so its cost grows with the list size.
            return getSelected().size();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((ApkRecord) items.get(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; every field below is reset so nothing
            // carries over from the previous item.
            View view = convertView != null ? convertView : View.inflate(activity, R.layout.scan_result_item, null);
            ApkRecord item = (ApkRecord) items.get(position);
            // Entries without an app name, such as plain files, show their path. The label below
            // reads malicious for level 1 and risky for any other level.
            String name = item.getAppName() != null ? item.getAppName() : item.getPath();
            ((TextView) view.findViewById(R.id.result_name)).setText(name);
            ((TextView) view.findViewById(R.id.result_virus)).setText(activity.getString(item.getDangerLevel() == 1
                    ? R.string.malicious : R.string.risky) + "  " + item.getVirusName());
            CheckBox box = (CheckBox) view.findViewById(R.id.result_check);
            // The tag carries the record so ResultSelectionListener knows which entry was clicked.
            // The checked state comes from the selection map, not from the recycled view.
            box.setTag(item);
            box.setChecked(isSelected(item));
            box.setOnClickListener(selectionListener);
            return view;
        }
    }

    /**
     * 勾选或取消一项
     */
    static class ResultSelectionListener implements View.OnClickListener {
        private final ScanResultActivity activity;

        ResultSelectionListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // By the time onClick runs the checkbox has already toggled, so isChecked gives the
            // new state.
            activity.resultAdapter.setSelected((ApkRecord) view.getTag(), ((CheckBox) view).isChecked());
            activity.refreshView();
        }
    }

    /**
     * 点击一行切换其选择
     */
    static class ResultItemClickListener implements AdapterView.OnItemClickListener {
        private final ScanResultActivity activity;

        ResultItemClickListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ApkRecord item = (ApkRecord) parent.getItemAtPosition(position);
            // Toggles against the stored selection rather than the checkbox, then refreshes so the
            // row redraws.
            activity.resultAdapter.setSelected(item, !activity.resultAdapter.isSelected(item));
            activity.refreshView();
        }
    }

    /**
     * 全选或全不选
     */
    static class SelectAllCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final ScanResultActivity activity;

        SelectAllCheckListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Walks the activity's results rather than the adapter's items; refreshView makes them
            // the same list.
            for (Object item : activity.results) {
                activity.resultAdapter.setSelected((ApkRecord) item, checked);
            }
            // The label switches to the invert text while checked and back to select-all when
            // unchecked.
            activity.selectAllText.setText(checked ? activity.invertLabel : activity.selectAllLabel);
            activity.refreshView();
        }
    }

    static class ClearAllClickListener implements View.OnClickListener {
        private final ScanResultActivity activity;

        ClearAllClickListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Only opens the confirmation; nothing is deleted until Yes is pressed.
            showClearDialog(activity);
        }
    }

    /**
     * 确认后逐个清理选中的应用或文件
     */
    static class ClearConfirmListener implements View.OnClickListener {
        private final ScanResultActivity activity;

        ClearConfirmListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.dialog.dismiss();
            // A snapshot of the current selection becomes the queue, so later selection changes do
            // not affect a run in progress.
            activity.pendingDeletes = activity.resultAdapter.getSelected();
            // Must be set before deleteNext, which otherwise ends the run at once.
            activity.deleting = true;
            activity.deleteNext();
        }
    }

    static class ClearCancelListener implements View.OnClickListener {
        private final ScanResultActivity activity;

        ClearCancelListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Closes the dialog and leaves the selection and list as they were.
            activity.dialog.dismiss();
        }
    }

    static class ResultTitleClickListener implements View.OnClickListener {
        private final ScanResultActivity activity;

        ResultTitleClickListener(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // finish() also plays the closing animation.
            activity.finish();
        }
    }

    /**
     * 应用安装或卸载后重新加载风险列表
     */
    static class InsertAppReceiver extends BroadcastReceiver {
        private final ScanResultActivity activity;

        InsertAppReceiver(ScanResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from the DAO and rereads the counts from preferences rather than adjusting
            // them locally; the refresh then pushes the new list to the adapter.
            activity.results = activity.loadResults();
            activity.blackCount = (int) AppPreferences.getInstance().getBlackCount();
            activity.grayCount = (int) AppPreferences.getInstance().getGrayCount();
            activity.refreshView();
        }
    }

    /**
     * 删除一个风险文件及其记录, 然后清理下一项
     */
    static class FileDeleteTask extends SimpleSubscriber<Boolean> {
        private final ScanResultActivity activity;
        private final File file;

        FileDeleteTask(ScanResultActivity activity, File file) {
            this.activity = activity;
            this.file = file;
        }

        void execute() {
            // CleanTasks delivers the outcome to this subscriber's onNext.
            CleanTasks.deleteFileAsync(file, this);
        }

        @Override
        public void onNext(Boolean success) {
            // Shows one toast per file, with either the success or the failure text.
            Toast.makeText(activity, success ? activity.clearSuccessText : activity.clearFailText, Toast.LENGTH_SHORT).show();
            // Reloads the list and counts before continuing, so the next step and the refresh see
            // the stored state after this deletion.
            activity.results = activity.loadResults();
            activity.blackCount = (int) AppPreferences.getInstance().getBlackCount();
            activity.grayCount = (int) AppPreferences.getInstance().getGrayCount();
            // Continues the queue; the refresh after it updates the list and button.
            activity.deleteNext();
            activity.refreshView();
        }
    }
}
