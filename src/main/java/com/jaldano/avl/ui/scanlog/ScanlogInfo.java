package com.jaldano.avl.ui.scanlog;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.query.QueryTasks;
import com.jaldano.avl.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志详情: 一次扫描的各个扫描项
 */
public class ScanlogInfo extends BaseActivity {
    private ArrayAdapter<String> logAdapter;
    ListView logList;

    private TextView emptyText;

    @Override
    protected int getLayoutId() {
        return R.layout.scan_log_info;
    }

    /**
     * 创建日志详情列表
     */
    @Override
    protected void initViews() {
        setTitleRes(R.string.logs);
        logList = (ListView) findViewById(R.id.logInfoLV);
        emptyText = (TextView) findViewById(R.id.list_empty);
        logList.setEmptyView(emptyText);
        logAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        logList.setAdapter(logAdapter);
    }

    @Override
    protected void initData() {
        getHelper().add(QueryTasks.loadByGroup(getIntent().getLongExtra("log_id", -1), new SimpleSubscriber<List<GroupEntity>>() {
            @Override
            public void onNext(List<GroupEntity> items) {
                for (GroupEntity item : items) {
                    String label = item.getDangerLevel() == 1 ? getString(R.string.malicious)
                            : item.getDangerLevel() == 2 ? getString(R.string.risky) : getString(R.string.safe);
                    logAdapter.add(item.getPath() + "\n" + label
                            + (item.getVirusName() == null ? "" : "  " + item.getVirusName()));
                }
            }
        }));
    }
}
