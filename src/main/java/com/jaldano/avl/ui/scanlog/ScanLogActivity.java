/*
 * Shows the list of stored scan logs and lets the user open one or clear them all. onCreate shows
 * a progress dialog and posts LoadLogsRunnable. That task loads every InfoEntity through
 * QueryTasks, installs a fresh ScanLogAdapter, toggles the clear button and dismisses the dialog.
 * The clear button opens a yes/no CommonDialog; confirming runs RefreshRunnable and posts the same
 * load task again, so the list is rebuilt from the database rather than edited in place. The
 * static listener classes hold the activity directly and reach its package-private fields.
 */
package com.jaldano.avl.ui.scanlog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.query.QueryTasks;
import com.jaldano.avl.query.RefreshRunnable;
import com.jaldano.avl.ui.MainActivity;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import java.util.List;

public class ScanLogActivity extends Activity {
    TextView emptyText;
    Button clearAllButton;

    ListView logList;
    ScanLogAdapter logAdapter;
    Handler handler;
    Runnable refreshTask;
    int blackCount;
    int grayCount;

    public String realTimeLabel;

    public String timeConsumingLabel;

    ProgressDialog loadingDialog;

    private String warningLabel;
    private String cleanAllLabel;
    private String yesLabel;
    private String noLabel;

    /**
     * One dialog is reused for the clear confirmation; showClearConfirm resets its texts and
     * listeners each time.
     */
    CommonDialog logDialog;

    /**
     * Fills the shared dialog's title, message and both buttons before showing it: yes clears and
     * reloads, and no only dismisses.
     */
    public final void showClearConfirm() {

        logDialog.setText(R.id.dialog_title, warningLabel);
        logDialog.setText(R.id.dialog_info, cleanAllLabel);
        logDialog.setText(R.id.dialog_yes, yesLabel);
        logDialog.setOnClickListener(R.id.dialog_yes, new ClearLogsConfirmListener(this));
        logDialog.setText(R.id.dialog_no, noLabel);
        logDialog.setOnClickListener(R.id.dialog_no,
                new ClearLogsCancelListener(this));
        logDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the title click, so leaving always uses the same exit
        // animation.
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_log);

        realTimeLabel = getResources().getString(R.string.realTimeScan);
        timeConsumingLabel = getResources().getString(R.string.timeConsuming);
        warningLabel = getResources().getString(R.string.warning);
        cleanAllLabel = getResources().getString(R.string.cleanAllLogs);
        yesLabel = getResources().getString(R.string.yes);
        noLabel = getResources().getString(R.string.no);
        logList = (ListView) findViewById(R.id.logListView);
        emptyText = (TextView) findViewById(R.id.list_empty);
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.titlr_img_layout);
        titleLayout.setBackgroundResource(R.drawable.btn_scanlog);
        titleLayout.setOnClickListener(new ScanLogTitleClickListener(this));
        TextView titleView = (TextView) findViewById(R.id.titlr_txt);
        titleView.setText(R.string.logs);

        logDialog = new CommonDialog.Builder(this).setLayout(R.layout.avl_dialog).create();
        clearAllButton = (Button) findViewById(R.id.clearAllLogBtn);
        handler = new Handler();
        refreshTask = new LoadLogsRunnable(this);

        // Shown before the load is posted; only LoadLogsRunnable's onNext dismisses it, so it
        // stays up if the query never emits.
        loadingDialog = ProgressDialog
                .show(this, "", getString(R.string.log_loading));
        // A zero delay still defers the query until the current message, including the rest of
        // onCreate, has finished, so the listeners below are set before the list loads.
        handler.postDelayed(refreshTask, 0L);

        clearAllButton.setOnClickListener(new ClearAllLogsClickListener(this));

        logList.setOnItemClickListener(new LogItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts; auto-repeat events are ignored.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // RESULT_OK, with an intent naming MainActivity, goes back to whichever activity
            // started this one for a result.
            setResult(RESULT_OK, new Intent(this, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Re-read on each resume; the cast keeps only the low 32 bits.
        blackCount = (int) AppPreferences.getInstance().getBlackCount();
        grayCount = (int) AppPreferences.getInstance().getGrayCount();
        super.onResume();
    }

    /**
     * 日志列表的一行: 名称、时间、各类数量与耗时
     */
    class ScanLogAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<InfoEntity> logs;

        ScanLogAdapter(List<InfoEntity> logs) {
            inflater = LayoutInflater.from(ScanLogActivity.this);
            this.logs = logs;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when no recycled view is offered.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.scan_log_item, parent, false);
            InfoEntity log = logs.get(position);
            // A row whose stored name is exactly RealTimefinish shows the localized real-time
            // label, and other rows show their own name, followed by two spaces and the scan time.
            // The second line formats the total, safe, danger and warning counts in that argument
            // order, then appends the duration after the time-consuming label.
            String name = "RealTimefinish".equals(log.getName()) ? realTimeLabel : log.getName();
            ((TextView) view.findViewById(R.id.log_name)).setText(name + "  " + log.getScanTime());
            ((TextView) view.findViewById(R.id.log_counts)).setText(getString(R.string.log_counts_xxx,
                    log.getTotalCount(), log.getSafeCount(), log.getDangerCount(), log.getWarningCount())
                    + "  " + timeConsumingLabel + ":" + log.getDuration());
            return view;
        }
    }

    /**
     * 加载全部日志 (按时间倒序) 到列表
     */
    static class LoadLogsRunnable implements Runnable {
        private final ScanLogActivity activity;

        LoadLogsRunnable(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            QueryTasks.loadAll(new SimpleSubscriber<List<InfoEntity>>() {
                @Override
                public void onNext(List<InfoEntity> logs) {
                    // A new adapter on each load replaces the old list wholesale, which is how the
                    // reload after clearing shows whatever the database then holds.
                    activity.logAdapter = activity.new ScanLogAdapter(logs);
                    activity.logList.setAdapter(activity.logAdapter);
                    activity.logList.setEmptyView(activity.emptyText);
                    // Clearing is disabled when there is nothing to clear.
                    activity.clearAllButton.setEnabled(!logs.isEmpty());
                    // Dismissing an already dismissed dialog, as on the reload after clearing,
                    // does nothing.
                    activity.loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * 打开一条日志的详情
     */
    static class LogItemClickListener implements AdapterView.OnItemClickListener {
        private final ScanLogActivity activity;

        LogItemClickListener(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's getItem returns the InfoEntity at this position.
            InfoEntity log = (InfoEntity) parent.getItemAtPosition(position);
            // The row's database id is passed under the key Scan_ID.
            activity.startActivity(new Intent(activity, ScanlogInfo.class).putExtra("Scan_ID", log.getId()));
        }
    }

    static class ClearAllLogsClickListener implements View.OnClickListener {
        private final ScanLogActivity activity;

        ClearAllLogsClickListener(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.showClearConfirm();
        }
    }

    /**
     * 确认后清空全部日志并重新加载
     */
    static class ClearLogsConfirmListener implements View.OnClickListener {
        private final ScanLogActivity activity;

        ClearLogsConfirmListener(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.logDialog.dismiss();
            // run is called directly on the click's thread, not on a new thread, and the reload is
            // posted only after it returns.
            new RefreshRunnable().run();
            // Posting the shared refreshTask rebuilds the adapter from the database.
            activity.handler.post(activity.refreshTask);
        }
    }

    static class ClearLogsCancelListener implements View.OnClickListener {
        private final ScanLogActivity activity;

        ClearLogsCancelListener(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.logDialog.dismiss();
        }
    }

    static class ScanLogTitleClickListener implements View.OnClickListener {
        private final ScanLogActivity activity;

        ScanLogTitleClickListener(ScanLogActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Tapping the title closes the screen with finish's exit animation, without setting a
            // result.
            activity.finish();
        }
    }
}
