package com.jaldano.avl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.util.DatabaseHelper;

public class ScanlogInfo extends Activity {
    private Cursor scanCursor;
    private DatabaseHelper dbHelper;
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

    private String realTimeLabel;
    private String timeLabel;

    /**
     * 重写finish，添加退出动画
     */
    public void finish() {
        super.finish();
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
        int scanRow = intent.getIntExtra("Scan_ID", 0);

        dbHelper = new DatabaseHelper(this);
        Cursor cus = dbHelper.queryScanLog(scanRow);
        cus.moveToPosition(0);
        int level = cus
                .getInt(cus
                        .getColumnIndex("security_level"));
        // 根据安全等级显示不同的ICON
        switch (level) {
        case 0:
            logIcon.setImageResource(R.drawable.safe_flag);
            break;
        case 1:
            logIcon.setImageResource(R.drawable.gray_flag);
            break;
        case 2:
            logIcon.setImageResource(R.drawable.black_flag);
            break;
        default:
            break;
        }

        // 设置详细信息的“类型”栏显示的文本
        String scanStats = cus.getString(cus
                .getColumnIndex("scan_state"));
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

        total_time.setText(timeLabel
                + ":"
                + cus.getString(cus
                        .getColumnIndex("total_time")));
        scan_time.setText(cus.getString(cus
                .getColumnIndex("scan_time")));
        total_count
                .setText(cus.getString(cus
                        .getColumnIndex("total_count")));
        green_count
                .setText(cus.getString(cus
                        .getColumnIndex("green_count")));
        gray_count.setText(cus.getString(cus
                .getColumnIndex("gray_count")));
        black_count
                .setText(cus.getString(cus
                        .getColumnIndex("black_count")));
        scanCursor = dbHelper.queryLogDetails(scanRow);
        logAdapter = new ScanLogAdapter(this);
        logAdapter.setCursor(scanCursor);
        logList.setAdapter(logAdapter);
        logList.setEmptyView(emptyText);
        logList.setGroupIndicator(null);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (scanCursor != null) {
            scanCursor.close();
            scanCursor = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

}
