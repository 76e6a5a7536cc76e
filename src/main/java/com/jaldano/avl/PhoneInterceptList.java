/*
 * Shows the list of blocked phone numbers and lets the user add one. onCreate starts a thread that
 * loads the numbers from DataManager into items and then signals InterceptListHandler on the main
 * looper, which builds the adapter and binds it to the list. The add button opens a dialog; a
 * non-empty number is appended to the shown list unless it is already there, and is written on a
 * new thread by InsertRecordTask. Tapping the title layout closes the screen.
 */
package com.jaldano.avl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.avl.core.block.InsertRecordTask;
import com.jaldano.avl.data.dao.DataManager;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.util.TimeUtils;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import java.util.List;

public class PhoneInterceptList extends Activity implements View.OnClickListener {

    ListView listView;
    /**
     * Null until the load thread finishes. The adapter wraps this same list object, so items added
     * here appear after notifyDataSetChanged.
     */
    List items;
    InterceptListAdapter adapter;

    DataManager interceptDao;
    /**
     * Created when the activity is constructed and bound to the main looper, so the load thread
     * can signal it safely.
     */
    Handler handler = new InterceptListHandler(this);

    /**
     * Does nothing before loading finishes, while items or adapter is still null. Otherwise it
     * scans the whole list and adds the record only if no entry has an equal number, e.g. adding
     * "123" twice shows it once.
     */
    public final void addItem(BlockingNumber interceptItem) {
        if (items != null && adapter != null) {
            boolean exists = false;
            for (BlockingNumber existing : (List<BlockingNumber>) items) {
                if (existing.getNumber().equals(interceptItem.getNumber())) {
                    exists = true;
                }
            }
            if (!exists) {
                items.add(interceptItem);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlr_btn:
                // Built and shown in one call; kept final so that both button listeners can
                // dismiss it.
                final CommonDialog dialog = new CommonDialog.Builder(this).setLayout(R.layout.add_block_dialog).show();
                dialog.setOnClickListener(R.id.add_block_ok_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String number = ((EditText) dialog.getView(R.id.block_number)).getText().toString();
                        // An empty entry adds nothing, and the dialog closes either way.
                        if (!TextUtils.isEmpty(number)) {
                            BlockingNumber record = new BlockingNumber();
                            record.setNumber(number);
                            record.setTime(TimeUtils.now());
                            addItem(record);
                            // The database insert is started independently of addItem's duplicate
                            // and not-loaded checks.
                            new Thread(new InsertRecordTask().setRecord(record)).start();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setOnClickListener(R.id.add_block_cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_list);
        listView = (ListView) findViewById(R.id.sms_list);

        RelativeLayout titleLinearLayout = (RelativeLayout) findViewById(R.id.titlr_img_layout);
        titleLinearLayout.setBackgroundResource(R.drawable.go_settings);
        titleLinearLayout.setOnClickListener(new InterceptSettingsClickListener(this));
        TextView titleTextView = (TextView) findViewById(R.id.titlr_txt);
        titleTextView.setText(R.string.sms_list);
        Button titleBtn = (Button) findViewById(R.id.titlr_btn);
        titleBtn.setVisibility(View.VISIBLE);
        titleBtn.setBackgroundResource(R.drawable.add_btn);
        titleBtn.setOnClickListener(this);
        // Assigned before the load thread starts, because that thread reads it.
        interceptDao = App.getDao();

        new Thread(new LoadInterceptListRunnable(this)).start();
    }

    /**
     * 拦截号码列表
     */
    static class InterceptListAdapter extends BaseAdapter {
        private final Context context;
        private final List items;

        InterceptListAdapter(Context context, List items) {
            this.context = context;
            // Keeps the activity's list object itself, not a copy.
            this.items = items;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : View.inflate(context, R.layout.sms_list_item, null);
            ((TextView) view.findViewById(R.id.phone)).setText(((BlockingNumber) items.get(position)).getNumber());
            // Every row hides its delete control.
            view.findViewById(R.id.del).setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * 号码加载完成后显示列表
     */
    static class InterceptListHandler extends Handler {
        private final PhoneInterceptList activity;

        InterceptListHandler(PhoneInterceptList activity) {
            // Bound to the main looper so handleMessage runs on the UI thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The message contents are ignored; any message rebuilds the adapter from the current
            // items.
            activity.adapter = new InterceptListAdapter(activity, activity.items);
            activity.listView.setAdapter(activity.adapter);
        }
    }

    /**
     * 从数据库加载拦截号码
     */
    static class LoadInterceptListRunnable implements Runnable {
        private final PhoneInterceptList activity;

        LoadInterceptListRunnable(PhoneInterceptList activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs off the main thread; items is assigned before the message is sent, so the
            // handler sees the loaded list.
            activity.items = activity.interceptDao.getBlockingNumbers();
            activity.handler.sendEmptyMessage(0);
        }
    }

    /**
     * Listener for the title layout; tapping it closes the screen.
     */
    static class InterceptSettingsClickListener implements View.OnClickListener {
        private final PhoneInterceptList activity;

        InterceptSettingsClickListener(PhoneInterceptList activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.finish();
        }
    }
}
