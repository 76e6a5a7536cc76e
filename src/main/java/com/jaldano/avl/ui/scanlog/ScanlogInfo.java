/*
 * Shows the details of one stored scan log. The entry id arrives as the "Scan_ID" intent extra and
 * is loaded into an InfoEntity, whose risk level, name and counters fill the header views. The
 * same id is passed to QueryTasks.loadByGroup, and the GroupEntity list it delivers feeds
 * ScanLogAdapter. The adapter shows each row as an expandable item (path plus danger label) with a
 * virus-name child only when one is recorded. Tapping the title area closes the screen through the
 * overridden finish, which adds the exit animation.
 */
package com.jaldano.avl.ui.scanlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.avl.App;
import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;
import com.jaldano.avl.query.QueryTasks;

import java.util.ArrayList;
import java.util.List;

public class ScanlogInfo extends Activity {
    ImageView logIcon;
    ScanLogAdapter logAdapter;
    ExpandableListView logList;
    TextView total_time;
    TextView state;
    TextView scan_time;
    TextView total_count;
    TextView green_count;
    TextView gray_count;
    TextView black_count;
    
    private TextView emptyText;

    /**
     * Resolved once in onCreate before the header is filled: realTimeLabel is the type text for
     * real-time scans and timeLabel prefixes the duration.
     */
    private String realTimeLabel;
    private String timeLabel;

    /**
     * 重写finish，添加退出动画
     */
    public void finish() {
        super.finish();
        // Must follow super.finish() so the closing transition uses these animations instead of
        // the default; the title button also exits through here.
        overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
    }

    /**
     * 创建日志详情列表
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_log_info);
        Resources res = getResources();
        realTimeLabel = res.getString(R.string.realTimeScan);
        timeLabel = res.getString(R.string.timeConsuming);

        logList = (ExpandableListView) findViewById(R.id.logInfoLV);
        logIcon = (ImageView) findViewById(R.id.log_icon);
        total_time = (TextView) findViewById(R.id.scan_total_time1);
        state = (TextView) findViewById(R.id.scan_state1);
        scan_time = (TextView) findViewById(R.id.scan_time_txt1);
        total_count = (TextView) findViewById(R.id.total_count_txt1);
        green_count = (TextView) findViewById(R.id.green_count_txt1);
        gray_count = (TextView) findViewById(R.id.gray_count_txt1);
        black_count = (TextView) findViewById(R.id.black_count_txt1);
        
        RelativeLayout title_img_layout = (RelativeLayout) findViewById(R.id.titlr_img_layout);
        title_img_layout.setBackgroundResource(R.drawable.btn_scanlog);
        TextView title_txt = ((TextView) findViewById(R.id.titlr_txt));
        title_txt.setText(R.string.log);
        title_img_layout.setOnClickListener(new LogTitleClickListener(this));
    
        emptyText = (TextView) findViewById(R.id.log_info_empty);
        
        Intent intent = getIntent();
        // A missing extra yields 0, which is then used as the key for both the log load and the
        // group query.
        long scanRow = intent.getLongExtra("Scan_ID", 0);

        InfoEntity cus = App.getDao().getSession().getScanLogDao().load(scanRow);
        // Levels 0, 1 and 2 pick the safe, black and gray flags; any other value leaves the icon
        // as the layout set it.
        int level = cus.getRiskLevel();
        // 根据安全等级显示不同的ICON
        switch (level) {
        case 0:
            logIcon.setImageResource(R.drawable.safe_flag);
            break;
        case 1:
            logIcon.setImageResource(R.drawable.black_flag);
            break;
        case 2:
            logIcon.setImageResource(R.drawable.gray_flag);
            break;
        default:
            break;
        }

        // 设置详细信息的“类型”栏显示的文本
        String scanStats = cus.getName();
        // Names are compared case-sensitively against fixed markers; a name matching none of the
        // five, or null, leaves the state text as the layout defines it.
        if ("appstop".equals(scanStats)) {
            state.setText(getString(R.string.scan_cancel_app));
        } else if ("appfinish".equals(scanStats)) {
            state.setText(getString(R.string.scan_finish_app));
        } else if ("Customfinish".equals(scanStats)) {
            state.setText(getString(R.string.scan_finish_custom));
        } else if ("Customstop".equals(scanStats)) {
            state.setText(getString(R.string.scan_cancel_custom));
        } else if ("RealTimefinish".equals(scanStats)) {
            state.setText(realTimeLabel);
        }

        // Produces "<timeLabel>:<duration>", with the duration appended exactly as the entity
        // returns it, without formatting.
        total_time.setText(timeLabel
                + ":"
                + cus.getDuration());
        scan_time.setText(cus.getScanTime());
        total_count
                .setText(String.valueOf(cus.getTotalCount()));
        green_count
                .setText(String.valueOf(cus.getSafeCount()));
        gray_count.setText(String.valueOf(cus.getDangerCount()));
        black_count
                .setText(String.valueOf(cus.getWarningCount()));
        logAdapter = new ScanLogAdapter(this);
        // The subscriber only replaces the adapter's list. The adapter is attached below whenever
        // onNext fires, and it starts from an empty list, so the empty view shows until a list is
        // delivered.
        QueryTasks.loadByGroup(scanRow, new SimpleSubscriber<List<GroupEntity>>() {
            @Override
            public void onNext(List<GroupEntity> items) {
                logAdapter.setData(items);
            }
        });
        logList.setAdapter(logAdapter);
        logList.setEmptyView(emptyText);
        // Null removes the default expand arrow, so groups give no visual cue that they have a
        // child.
        logList.setGroupIndicator(null);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 日志详情的扫描项: 路径与安全等级, 展开后为病毒名与描述
     */
    static class ScanLogAdapter extends BaseExpandableListAdapter {
        private final Context context;
        /**
         * Starts empty so the counts are valid before setData; the list is only ever replaced as a
         * whole, never appended to.
         */
        private List<GroupEntity> items = new ArrayList<>();

        ScanLogAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps the given list itself rather than a copy; a null list would fail in getGroupCount.
         * notifyDataSetChanged makes the list view re-query counts and views.
         */
        void setData(List<GroupEntity> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each group has at most one child, its virus name; rows without a virus name cannot
            // expand.
            return items.get(groupPosition).getVirusName() == null ? 0 : 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).getVirusName();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, which change when the list is replaced, which is why hasStableIds
            // returns false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupEntity item = items.get(groupPosition);
            // Danger level 1 maps to malicious and 2 to risky; anything else, e.g. 0 or 5, shows
            // as safe.
            String label = context.getString(item.getDangerLevel() == 1 ? R.string.malicious
                    : item.getDangerLevel() == 2 ? R.string.risky : R.string.safe);
            return text(convertView, parent, item.getPath() + "\n" + label);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GroupEntity item = items.get(groupPosition);
            // The description goes on a second line only when it is non-null; a null virus name
            // does not reach here because such groups report no children.
            return text(convertView, parent, item.getVirusName()
                    + (item.getVirusDescription() == null ? "" : "\n" + item.getVirusDescription()));
        }

        private View text(View convertView, ViewGroup parent, String text) {
            // android.R.layout.simple_list_item_1 has a TextView root, so the cast holds for fresh
            // views; recycled views are expected to come from this same method.
            TextView view = (TextView) (convertView != null ? convertView : View.inflate(context, android.R.layout.simple_list_item_1, null));
            view.setText(text);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    static class LogTitleClickListener implements View.OnClickListener {
        private final ScanlogInfo activity;

        LogTitleClickListener(ScanlogInfo activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Calls the overridden finish so the exit animation plays.
            activity.finish();
        }
    }
}
