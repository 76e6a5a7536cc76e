package com.jaldano.avl.ui.scanlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.clean.CleanManager;
import com.jaldano.avl.clean.CleanResult;
import com.jaldano.avl.clean.CleanTasks;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.ui.BaseActivity;
import com.jaldano.avl.widgets.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描结果: 列出风险应用和文件, 可全选、反选, 清理选中项 (卸载应用或删除文件)
 */
public class ScanResultActivity extends BaseActivity implements CleanManager.CleanListener {
    Button clearAllButton;
    BroadcastReceiver insertReceiver;
    CheckBox selectAllBox;
    TextView selectAllText;
    ResultListAdapter resultAdapter;
    private ListView appListView;
    private CleanManager cleanManager;

    /**
     * 重新加载风险列表
     */
    final void loadResults() {
        getHelper().add(CleanTasks.scheduleClean(null, false, new SimpleSubscriber<CleanResult>() {
            @Override
            public void onNext(CleanResult result) {
                resultAdapter.setData(result.getApps());
                refreshView();
            }
        }));
    }

    /**
     * 刷新清理按钮状态
     */
    final void refreshView() {
        clearAllButton.setEnabled(resultAdapter.selected.size() > 0);
    }

    final void cleanSelected() {
        if (resultAdapter.selected.size() == 0) {
            return;
        }
        cleanManager = new CleanManager(this, resultAdapter.selected);
        cleanManager.setListener(this);
        cleanManager.start();
    }

    @Override
    public void onQueueEmpty() {
        loadResults();
    }

    @Override
    public void onDeleted(ApkRecord entity, boolean success) {
        ToastUtil.show(success ? R.string.clear_success : R.string.clear_fail);
        if (success) {
            resultAdapter.remove(entity);
        }
    }

    @Override
    public void onUninstalled(ApkRecord entity, boolean stillInstalled) {
        if (!stillInstalled) {
            resultAdapter.remove(entity);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_result;
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.scan_results);
        selectAllText = (TextView) findViewById(R.id.sr_selectedAll_txt);
        selectAllBox = (CheckBox) findViewById(R.id.sr_selectedAll);
        clearAllButton = (Button) findViewById(R.id.clearAllBtn);
        appListView = (ListView) findViewById(R.id.avAppList);
        appListView.setEmptyView(findViewById(R.id.alert));
        resultAdapter = new ResultListAdapter(this);
        appListView.setAdapter(resultAdapter);
    }

    @Override
    protected void initListeners() {
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultAdapter.selectAll(selectAllBox.isChecked());
            }
        });
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultAdapter.invert();
            }
        });
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cleanSelected();
            }
        });
    }

    @Override
    protected void initData() {
        insertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadResults();
            }
        };
        registerReceiver(insertReceiver, new IntentFilter("com.jaldano.avl.APP_INSTALL_REMOVE"));
        loadResults();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cleanManager != null) {
            cleanManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (cleanManager != null) {
            cleanManager.cancel();
        }
        if (insertReceiver != null) {
            unregisterReceiver(insertReceiver);
        }
        super.onDestroy();
    }

    /**
     * 风险列表: 名称、病毒名与勾选框
     */
    class ResultListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<ApkRecord> items = new ArrayList<>();
        final LongSparseArray<ApkRecord> selected = new LongSparseArray<>();

        ResultListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setData(List<ApkRecord> list) {
            items = list;
            selected.clear();
            notifyDataSetChanged();
        }

        void remove(ApkRecord entity) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId().equals(entity.getId())) {
                    items.remove(i);
                    break;
                }
            }
            selected.remove(entity.getId());
            notifyDataSetChanged();
            refreshView();
        }

        void selectAll(boolean all) {
            selected.clear();
            if (all) {
                for (ApkRecord item : items) {
                    selected.put(item.getId(), item);
                }
            }
            notifyDataSetChanged();
            refreshView();
        }

        void invert() {
            for (ApkRecord item : items) {
                if (selected.get(item.getId()) == null) {
                    selected.put(item.getId(), item);
                } else {
                    selected.remove(item.getId());
                }
            }
            notifyDataSetChanged();
            refreshView();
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
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.scan_result_item, parent, false);
            final ApkRecord item = items.get(position);
            String name = item.getAppName() != null ? item.getAppName() : item.getPath();
            ((TextView) view.findViewById(R.id.result_name)).setText(name);
            ((TextView) view.findViewById(R.id.result_virus)).setText((item.getDangerLevel() == 1
                    ? getString(R.string.malicious) : getString(R.string.risky)) + "  " + item.getVirusName());
            CheckBox box = (CheckBox) view.findViewById(R.id.result_check);
            box.setChecked(selected.get(item.getId()) != null);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        selected.put(item.getId(), item);
                    } else {
                        selected.remove(item.getId());
                    }
                    refreshView();
                }
            });
            return view;
        }
    }
}
