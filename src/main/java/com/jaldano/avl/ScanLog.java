package com.jaldano.avl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.util.DatabaseHelper;
import com.jaldano.view.MessageDialog;

public class ScanLog extends Activity {
    DatabaseHelper dbHelper;
    Cursor logCursor;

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
    private SharedPreferences avInfoPrefs;

    ProgressDialog loadingDialog;

    private String warningLabel;
    private String cleanAllLabel;
    private String yesLabel;
    private String noLabel;

    MessageDialog logDialog;

    public final void showClearConfirm() {

        logDialog.setTitleText(warningLabel);
        logDialog.setMessageText(cleanAllLabel);
        logDialog.setPositiveButton(yesLabel, new ClearLogsConfirmListener(this));
        logDialog.setNegativeButton(noLabel,
                new ClearLogsCancelListener(this));
        logDialog.show();
    }

    @Override
    public void finish() {
        super.finish();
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

        logDialog = new MessageDialog(this);
        clearAllButton = (Button) findViewById(R.id.clearAllLogBtn);
        handler = new Handler();
        refreshTask = new LoadLogsRunnable(this);

        dbHelper = new DatabaseHelper(this);
        loadingDialog = ProgressDialog
                .show(this, "", getString(R.string.log_loading));
        handler.postDelayed(refreshTask, 0L);

        avInfoPrefs = getSharedPreferences("avinfos", MODE_PRIVATE);

        clearAllButton.setOnClickListener(new ClearAllLogsClickListener(this));

        logList.setOnItemClickListener(new LogItemClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (logCursor != null) {
            logCursor.close();
            logCursor = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        logDialog.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_OK, new Intent(this, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.anim_in_above, R.anim.anim_out_below);
        }
        return false;
    }

    @Override
    protected void onResume() {
        blackCount = avInfoPrefs.getInt("count_black", 0);
        grayCount = avInfoPrefs.getInt("count_gray", 0);
        super.onResume();
    }
}
