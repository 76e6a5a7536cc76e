/*
 * Shows the blocked numbers as a list, lets the user add one through a dialog and delete one
 * through a confirm dialog. initData loads the stored records asynchronously and hands the list to
 * NumberAdapter, after which the activity's numbers field and the adapter's items refer to the
 * same list object, so adds in onOpt and removals in deleteNumber both act on it. An added number
 * is written by InsertRecordTask on a new thread; a deletion goes through
 * RecordTasks.deleteRecordAsync and leaves the list only when that completes. alertView, the
 * empty-list notice, is shown when the list is or becomes empty and hidden after an add.
 */
package com.jaldano.avl.ui.setting;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.core.block.InsertRecordTask;
import com.jaldano.avl.core.block.RecordTasks;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.ui.BaseActivity;
import com.jaldano.avl.util.RateLimiter;
import com.jaldano.avl.util.TimeUtils;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class BlockingNumbersActivity extends BaseActivity {

    private TextView alertView;
    /**
     * Null until the load callback runs; afterwards the same list instance the adapter displays.
     */
    private List<BlockingNumber> numbers;
    private RecyclerView recyclerView;
    private NumberAdapter adapter;
    private CommonDialog dialog;
    /**
     * Shared by the add button and every row's delete button, so a click on either opens a dialog
     * only when tryAcquire returns true.
     */
    private final RateLimiter clickGuard = new RateLimiter();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_blocking_number;
    }

    @Override
    protected void initListeners() {
        setBackBackground(R.drawable.scan_settings_selector);
        setTitleRes(R.string.sms_list);
        setOptIcon(R.drawable.add_btn);

        recyclerView = (RecyclerView) findViewById(R.id.number_recyclerView);
        alertView = (TextView) findViewById(R.id.alert);
    }

    @Override
    protected void initData() {
        adapter = new NumberAdapter(this);
        // The adapter is created before the load starts so the callback has one to fill; the
        // records arrive in onNext as a raw Object and are cast to a list of BlockingNumber.
        RecordTasks.loadRecords(new SimpleSubscriber() {

            @Override
            public void onNext(Object o) {
                onLoaded((List<BlockingNumber>) o);
            }

            public void onLoaded(List<BlockingNumber> list) {
                // Only an empty result shows the empty-list notice, and posting to alertView runs
                // that change on the main thread's queue; a non-empty result leaves the notice's
                // visibility as it is.
                if (list.isEmpty()) {
                    alertView.post(new Runnable() {
                        @Override
                        public void run() {
                            alertView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // The reference is handed over, not copied, which ties numbers to the adapter so
                // later adds and removals show after a notify.
                numbers = list;
                adapter.setNumbers(numbers);
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onOpt(View opt) {
        // The cancel button is wired through the builder, while the OK button is wired after
        // show() because its handler needs the EditText looked up on the shown dialog.
        if (clickGuard.tryAcquire()) {
            // 弹出添加黑名单号码的对话框
            dialog = new CommonDialog.Builder(this)
                    .setLayout(R.layout.add_block_dialog)
                    .setOnClickListener(R.id.add_block_cancel_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            final EditText editText = (EditText) dialog.findViewById(R.id.block_number);
            dialog.setOnClickListener(R.id.add_block_ok_btn, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = editText.getText().toString();
                    if (!TextUtils.isEmpty(text)) {// 为空则不添加，直接关闭对话框
                        // The duplicate check is an exact string match against the numbers already
                        // listed, so "123" and " 123" count as different entries.
                        boolean isExisted = false;
                        for (BlockingNumber number : numbers) {
                            if (text.equals(number.getNumber())) {// 存在则不添加，直接关闭对话框
                                isExisted = true;
                                break;
                            }
                        }
                        if (!isExisted) {
                            // A new entry is stamped with TimeUtils.now(), shown at once and
                            // persisted on a fresh thread, so the list updates before the write
                            // finishes.
                            BlockingNumber blockingNumber = new BlockingNumber();
                            blockingNumber.setNumber(text);
                            blockingNumber.setTime(TimeUtils.now());
                            numbers.add(blockingNumber);
                            adapter.setNumbers(numbers);
                            adapter.notifyDataSetChanged();
                            alertView.setVisibility(View.GONE);
                            new Thread(new InsertRecordTask().setRecord(blockingNumber)).start();
                        }
                    }
                    // Reached for empty, duplicate and new input alike, so OK always closes the
                    // dialog.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Inflates sms_list_item rows and is the click listener of every row's delete view, finding
     * the row from the position stored in that view's tag.
     */
    private class NumberAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private final Context context;
        private final LayoutInflater inflater;
        private List<BlockingNumber> items;
        private CommonDialog deleteDialog;

        public NumberAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        /**
         * Stores the given reference; the caller must call notifyDataSetChanged for the change to
         * show.
         */
        public void setNumbers(List<BlockingNumber> list) {
            items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BlockingNumber record = items.get(position);
            ((NumberViewHolder) holder).phoneView.setText(record.getNumber());
            ((NumberViewHolder) holder).bodyView.setText(record.getContent());

            final NumberViewHolder viewHolder = (NumberViewHolder) holder;
            // The tag is rewritten on every bind, so a recycled row reports the position it was
            // last bound to.
            viewHolder.deleteView.setOnClickListener(this);
            viewHolder.deleteView.setTag(position);
        }

        @Override
        public void onClick(View view) {
            if (clickGuard.tryAcquire()) {
                // 此处实现黑名单号码删除对话框的弹出。选择YES时对其进行删除，不选择YES时不删除
                final int position = (Integer) view.getTag();
                showDeleteDialog(position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.sms_list_item, parent, false);
            return new NumberViewHolder(view);
        }

        /**
         * Builds a yes/no dialog on avl_dialog; only the yes button deletes, and both buttons
         * dismiss it.
         */
        private void showDeleteDialog(final int position) {
            deleteDialog = new CommonDialog.Builder(context)
                    .setLayout(R.layout.avl_dialog)
                    .setText(R.id.dialog_title, getString(R.string.btn_delete))
                    .setText(R.id.dialog_info, getString(R.string.delete_prompt))
                    .setText(R.id.dialog_yes, getString(R.string.yes))
                    .setText(R.id.dialog_no, getString(R.string.no))
                    .setOnClickListener(R.id.dialog_yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteNumber(position);
                            deleteDialog.dismiss();
                        }
                    })
                    .setOnClickListener(R.id.dialog_no, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.dismiss();
                        }
                    }).create();
            deleteDialog.show();
        }

        private void deleteNumber(final int position) {
            // The record is looked up by its number string, and the row leaves items only in
            // onComplete, after the asynchronous delete has finished.
            RecordTasks.deleteRecordAsync(items.get(position).getNumber(), new SimpleSubscriber<Object>() {

                @Override
                public void onComplete() {
                    items.remove(position);
                    notifyDataSetChanged();
                    // Removing the last number brings back the empty-list notice, as the initial
                    // load does for an empty store.
                    if (items.isEmpty()) {
                        alertView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Holds the delete, number and content views of one sms_list_item row.
         */
        class NumberViewHolder extends RecyclerView.ViewHolder {
            private final TextView deleteView;
            private final TextView phoneView;
            private final TextView bodyView;

            public NumberViewHolder(View itemView) {
                super(itemView);
                deleteView = (TextView) itemView.findViewById(R.id.del);
                phoneView = (TextView) itemView.findViewById(R.id.phone);
                bodyView = (TextView) itemView.findViewById(R.id.body);
            }
        }
    }


}
