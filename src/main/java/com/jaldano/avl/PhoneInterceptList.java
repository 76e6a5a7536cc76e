package com.jaldano.avl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldano.avl.data.BlockedNumberDb;
import com.jaldano.avl.model.InterceptItem;
import com.jaldano.view.AddInterceptDialog;
import com.jaldano.view.InterceptItemListener;

import java.util.List;

public class PhoneInterceptList extends Activity implements View.OnClickListener, InterceptItemListener {

    ListView listView;
    List items;
    InterceptListAdapter adapter;

    BlockedNumberDb interceptDao;
    Handler handler = new InterceptListHandler(this);

    @Override
    public final void addItem(InterceptItem interceptItem) {
        if (items != null && adapter != null) {
            boolean exists = false;
            for (InterceptItem interceptItem2 : (List<InterceptItem>) items) {
                if (interceptItem2.number.equals(interceptItem.number)) {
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
                AddInterceptDialog dialog = new AddInterceptDialog(this);
                dialog.setListener(PhoneInterceptList.this);
                dialog.show();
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
        interceptDao = new BlockedNumberDb(this);

        new Thread(new LoadInterceptListRunnable(this)).start();
    }

}
