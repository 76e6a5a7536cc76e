/*
 * Builds the settings list and reacts to taps on its rows. initData reads stored flags from
 * SettingPreferences, builds seven SettingItem rows whose type picks the row layout in
 * SettingAdapter, and starts an async count of blocked numbers for row 5. Taps arrive in
 * ItemClickListener, which branches on the row's title, writes the new preference value, starts
 * services or other screens, and then flips the row's checked flag. Row 5 is refreshed again when
 * BlockingNumbersActivity returns under request code 5. The log-clean dialog shares the clearCycle
 * field with its radio listener and its OK handler.
 */
package com.jaldano.avl.ui.setting;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioGroup;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.core.block.RecordTasks;
import com.jaldano.avl.common.data.SettingItem;
import com.jaldano.avl.update.AutoUpdateCallback;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.service.NotificationIconService;
import com.jaldano.avl.ui.BaseActivity;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.avl.widgets.ToastUtil;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.functions.Consumer;

public class SettingActivity extends BaseActivity {

    private SettingPreferences prefs;
    private List<SettingItem> settingItems;
    private RecyclerView recyclerView;
    private SettingAdapter settingAdapter;
    /**
     * Maps each clean-cycle value 0 to 3 to its display text; the same values are stored under
     * "clear_log".
     */
    private SparseArray<String> cycleTitles;
    private CommonDialog dialog;
    /**
     * Current clean-cycle choice, loaded from "clear_log" and changed by the dialog's radio
     * buttons before OK saves it.
     */
    private int clearCycle;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.settings_recyclerView);
    }

    @Override
    protected void initListeners() {
        setBackBackground(R.drawable.scan_settings_selector);
        setTitleRes(R.string.setting);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void initData() {
        // Runs before the preferences are read so that, without call permissions, the "Call
        // blocking" switch is built in the off state.
        resetCallBlockingWithoutPermission();
        cycleTitles = new SparseArray<>(4);
        cycleTitles.append(0, getResources().getString(R.string.log_clean_cycle0));
        cycleTitles.append(1, getResources().getString(R.string.log_clean_cycle1));
        cycleTitles.append(2, getResources().getString(R.string.log_clean_cycle2));
        cycleTitles.append(3, getResources().getString(R.string.log_clean_cycle3));

        prefs = SettingPreferences.getInstance();
        boolean isShowIcon = prefs.getBoolean("title_bar_icon", false);
        boolean isRealTimeProtection = prefs.getBoolean("real_time_protection", true);
        boolean isAutoUpdate = prefs.getBoolean("auto_update", false);
        boolean isBlockingNumbers = prefs.getBoolean("blocking_numbers", false);
        // clearCycle is used as a key into cycleTitles, so a stored value outside 0 to 3 yields a
        // null summary.
        clearCycle = prefs.getInt("clear_log", 0);

        // Row order matters: index 5 is "Blocking numbers", which the load callbacks update by
        // that fixed index, and the titles are also the keys ItemClickListener switches on; type 0
        // rows get a switch, type 1 a summary with an arrow, type 2 a title only.
        settingItems = new ArrayList<>();
        settingItems.add(new SettingItem(0, "Show notification icon", getResources().getString(R.string.show_icon_explain), isShowIcon));
        settingItems.add(new SettingItem(0, "Real-time protection", getResources().getString(R.string.scan_Install_explain), isRealTimeProtection));
        settingItems.add(new SettingItem(0, "Automatic updates", getResources().getString(R.string.auto_update_date_explain), isAutoUpdate));
        settingItems.add(new SettingItem(1, "Automatic clean logs", cycleTitles.get(clearCycle)));
        settingItems.add(new SettingItem(0, "Call blocking", getResources().getString(R.string.sms_content), isBlockingNumbers));
        settingItems.add(new SettingItem(1,"Blocking numbers",getResources().getString(R.string.sms_list_empty)));
        settingItems.add(new SettingItem(2, "Business cooperation",""));

        settingAdapter = new SettingAdapter(this, settingItems);
        settingAdapter.setOnItemClickListener(new ItemClickListener());
        recyclerView.setAdapter(settingAdapter);

        // A non-empty store replaces the row 5 summary with the count, so three records give "3 "
        // followed by the intercept_record text; an empty one keeps the default summary.
        RecordTasks.loadRecords(new SimpleSubscriber() {
            @Override
            public void onNext(Object o) {
                onLoaded((List<BlockingNumber>) o);
            }

            public void onLoaded(List<BlockingNumber> list) {
                if (!list.isEmpty()) {
                    settingItems.get(5).setSummary(list.size() + " " +getResources().getString(R.string.intercept_record));
                    settingAdapter.notifyItemChanged(5);
                }
            }
        });
    }

    /**
     * Each switch case reads isChecked before the flip at the end, so a checked row means the user
     * is turning it off: for "Real-time protection" checked true, the preference becomes false and
     * the row is then unchecked.
     */
    private class ItemClickListener implements SettingAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int position) {
            SettingItem item = settingItems.get(position);

            // Matching is on exact title text, so a title changed in initData needs the same
            // change in these cases.
            switch (item.getTitle()) {
                case "Show notification icon":
                    Intent intent = new Intent(getApplicationContext(), NotificationIconService.class);
                    if (item.isChecked()) {
                        stopService(intent);
                        prefs.putBoolean("title_bar_icon", false);
                    } else {
                        startService(intent);
                        prefs.putBoolean("title_bar_icon", true);
                    }
                    break;
                case "Real-time protection":
                    if (item.isChecked()) {
                        prefs.putBoolean("real_time_protection", false);
                    } else {
                        prefs.putBoolean("real_time_protection", true);
                    }
                    break;
                case "Automatic updates":
                    if (item.isChecked()) {
                        prefs.putBoolean("auto_update", false);
                        new AutoUpdateCallback().cancelUpdate();
                    } else {
                        prefs.putBoolean("auto_update", true);
                        new AutoUpdateCallback().checkAutoUpdate();
                    }
                    break;
                case "Automatic clean logs":
                    showCleanCycleDialog(position);
                    break;
                case "Call blocking":
                    handleCallBlocking(position, item);
                    break;
                case "Blocking numbers":
                    startActivityForResult(new Intent(SettingActivity.this, BlockingNumbersActivity.class), 5);
                    break;
                case "Business cooperation":
                    startActivity(new Intent(SettingActivity.this, CooperationActivity.class));
                    break;
            }
            // The flip runs for every tapped row, including rows without a switch; for "Call
            // blocking" it marks the row checked before any permission result arrives.
            if (item.isChecked()) {
                item.setChecked(false);
            } else {
                item.setChecked(true);
            }
            settingAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Matches the request code used to open BlockingNumbersActivity; the count is reloaded
     * whatever the result code, since adds and deletes there are stored as they happen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            RecordTasks.loadRecords(new SimpleSubscriber() {
                @Override
                public void onNext(Object o) {
                    onLoaded((List<BlockingNumber>) o);
                }

                public void onLoaded(List<BlockingNumber> list) {
                    // Unlike the first load, an empty result here resets the summary, covering the
                    // case where the last number was deleted.
                    if (list.isEmpty()) {
                        settingItems.get(5).setSummary(getResources().getString(R.string.sms_list_empty));
                    } else {
                        settingItems.get(5).setSummary(list.size() + " " +getResources().getString(R.string.intercept_record));
                    }
                    settingAdapter.notifyItemChanged(5);
                }
            });
        }

    }

    /**
     * Turning off only clears the preference. Turning on asks for READ_PHONE_STATE and CALL_PHONE;
     * the callback sets the preference true when granted, and on denial clears it, unchecks the
     * row that onItemClick already checked and refreshes that row.
     */
    private void handleCallBlocking(final int position, final SettingItem item){
        if (item.isChecked()) {
            prefs.putBoolean("blocking_numbers", false);
        }else {
            requestPermissions(new Consumer<Permission>() {
                public void accept(Permission permission) {
                    if (permission.granted) {
                        AppLog.log(permission.name + " is granted.");
                        prefs.putBoolean("blocking_numbers", true);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        AppLog.log(permission.name + " is denied.");
                        prefs.putBoolean("blocking_numbers", false);
                        item.setChecked(false);
                        settingAdapter.notifyItemChanged(position);
                    } else {
                        // Denied permission with ask never again
                        AppLog.log(permission.name + " is denied.");
                        prefs.putBoolean("blocking_numbers", false);
                        item.setChecked(false);
                        settingAdapter.notifyItemChanged(position);
                        if (!permission.shouldShowRequestPermissionRationale) {
                            AppLog.log(permission.name + " refuses to be asked again.");
                            ToastUtil.show(R.string.need_call_permission);
                        }
                    }
                }
            }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * 展示单选对话框
     *
     * @param position 展示单选框的按钮位置
     */
    private void showCleanCycleDialog(final int position) {
        // The dialog is created but not shown until the radio group and the OK button are set up,
        // so it opens with the stored cycle preselected.
        dialog = new CommonDialog.Builder(this)
                .setLayout(R.layout.clean_select_cycle)
                .setText(R.id.radio0, getResources().getString(R.string.log_clean_cycle0))
                .setText(R.id.radio1, getResources().getString(R.string.log_clean_cycle1))
                .setText(R.id.radio2, getResources().getString(R.string.log_clean_cycle2))
                .setText(R.id.radio3, getResources().getString(R.string.log_clean_cycle3))
                .setOnClickListener(R.id.D_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes without saving; setupCycleRadio reloads clearCycle from
                        // the preference the next time the dialog opens.
                        dialog.dismiss();
                    }
                }).create();
        setupCycleRadio();
        dialog.setOnClickListener(R.id.D_yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The summary uses the clearCycle left by the radio listener, and both the choice
                // and the current time in milliseconds are then saved.
                applyCleanCycle(position);
                prefs.putInt("clear_log", clearCycle);
                prefs.putLong("last_clean_time", System.currentTimeMillis());
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * 更新日志清理周期信息
     *
     * @param position 设置项位置
     */
    private void applyCleanCycle(int position) {
        // cycleTitles uses the same 0 to 3 keys as clearCycle, so the summary shows the text of
        // the chosen option.
        settingItems.get(position).setSummary(cycleTitles.get(clearCycle));
        settingAdapter.notifyItemChanged(position);
    }


    /**
     * Clears the flag only when it is true and PackageHelper reports the call permissions missing;
     * with the permissions granted the stored value is left alone.
     */
    private void resetCallBlockingWithoutPermission(){
        if (!PackageHelper.hasCallPermissions()) {
            boolean isBlocking = SettingPreferences.getInstance().getBoolean("blocking_numbers", false);
            if (isBlocking) {
                SettingPreferences.getInstance().putBoolean("blocking_numbers", false);
            }
        }
    }

    /**
     * 配置周期对话框单选按钮
     */
    private void setupCycleRadio() {
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
        // Reloaded from the preference each time so the dialog starts from the saved value, not
        // from an unsaved pick in an earlier dialog.
        clearCycle = prefs.getInt("clear_log", 0);

        switch (clearCycle) {
            case 0:
                radioGroup.check(R.id.radio0);
                break;
            case 1:
                radioGroup.check(R.id.radio1);
                break;
            case 2:
                radioGroup.check(R.id.radio2);
                break;
            case 3:
                radioGroup.check(R.id.radio3);
                break;
        }

        // Set after check() so the preselection does not fire it; each radio id maps back to the 0
        // to 3 value used by cycleTitles and "clear_log".
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int position) {
                switch (position) {
                    case R.id.radio0:
                        clearCycle = 0;
                        break;
                    case R.id.radio1:
                        clearCycle = 1;
                        break;
                    case R.id.radio2:
                        clearCycle = 2;
                        break;
                    case R.id.radio3:
                        clearCycle = 3;
                        break;
                }
            }
        });

    }

}
