package com.jaldano.avl.ui.scanlog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.query.QueryTasks;
import com.jaldano.avl.query.RefreshRunnable;
import com.jaldano.avl.ui.BaseActivity;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描日志: 按时间倒序列出日志, 点击查看日志详情, 确认后清空全部日志
 */
public class ScanLogActivity extends BaseActivity {
    TextView emptyText;
    Button clearAllButton;

    ListView logList;
    ScanLogAdapter logAdapter;

    public String realTimeLabel;

    public String timeConsumingLabel;

    private CommonDialog logDialog;

    public final void showClearConfirm() {
        logDialog = new CommonDialog.Builder(this)
                .setLayout(R.layout.avl_dialog)
                .setText(R.id.dialog_title, getString(R.string.warning))
                .setText(R.id.dialog_info, getString(R.string.cleanAllLogs))
                .setText(R.id.dialog_yes, getString(R.string.yes))
                .setOnClickListener(R.id.dialog_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logDialog.dismiss();
                        clearLogs();
                    }
                })
                .setText(R.id.dialog_no, getString(R.string.no))
                .setOnClickListener(R.id.dialog_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logDialog.dismiss();
                    }
                })
                .show();
    }

    private void clearLogs() {
        getHelper().add(ObservableUtils.subscribeTo(Observable.fromCallable(() -> {
            new RefreshRunnable().run();
            return true;
        }), new SimpleSubscriber<Boolean>() {
            @Override
            public void onComplete() {
                loadLogs();
            }
        }));
    }

    private void loadLogs() {
        getHelper().add(QueryTasks.loadAll(new SimpleSubscriber<List<InfoEntity>>() {
            @Override
            public void onNext(List<InfoEntity> logs) {
                logAdapter.setData(logs);
                clearAllButton.setEnabled(!logs.isEmpty());
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_log;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.logs);
        realTimeLabel = getResources().getString(R.string.realTimeScan);
        timeConsumingLabel = getResources().getString(R.string.timeConsuming);
        logList = (ListView) findViewById(R.id.logListView);
        emptyText = (TextView) findViewById(R.id.list_empty);
        logList.setEmptyView(emptyText);
        clearAllButton = (Button) findViewById(R.id.clearAllLogBtn);
        logAdapter = new ScanLogAdapter(this);
        logList.setAdapter(logAdapter);
    }

    @Override
    protected void initListeners() {
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearConfirm();
            }
        });
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InfoEntity log = (InfoEntity) logAdapter.getItem(position);
                startActivity(new Intent(ScanLogActivity.this, ScanlogInfo.class).putExtra("log_id", log.getId()));
            }
        });
    }

    @Override
    protected void initData() {
        loadLogs();
    }

    /**
     * 日志列表的一行: 名称、时间、各类数量与耗时
     */
    class ScanLogAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<InfoEntity> logs = new ArrayList<>();

        ScanLogAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setData(List<InfoEntity> list) {
            logs = list;
            notifyDataSetChanged();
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
            View view = convertView != null ? convertView : inflater.inflate(R.layout.scan_log_item, parent, false);
            InfoEntity log = logs.get(position);
            String name = "RealTimefinish".equals(log.getName()) ? realTimeLabel : log.getName();
            ((TextView) view.findViewById(R.id.log_name)).setText(name + "  " + log.getScanTime());
            ((TextView) view.findViewById(R.id.log_counts)).setText(getString(R.string.log_counts_xxx,
                    log.getTotalCount(), log.getSafeCount(), log.getDangerCount(), log.getWarningCount())
                    + "  " + timeConsumingLabel + log.getDuration());
            return view;
        }
    }
}
