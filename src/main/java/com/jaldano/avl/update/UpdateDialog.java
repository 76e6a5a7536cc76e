/*
 * Shows a dialog that cannot be cancelled, which checks for engine and virus database updates,
 * lists the versions and sizes, and runs the update on request. show builds the dialog and starts
 * the check; the engine then calls the check and update callbacks, and these post every view
 * change through mainHandler. The positive button's current text decides what a click does, and
 * the updating flag decides whether the negative button stops an update or closes the dialog.
 * After a successful update the button counts down, and the dialog closes itself unless cancel was
 * called.
 */
package com.jaldano.avl.update;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.engine.EngineUpdater;
import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.widgets.ToastUtil;
import com.jaldano.avl.widgets.dialog.CommonDialog;
import com.cyroza.engine.AVLCheckUpdate;
import com.cyroza.engine.AVLUpdateCallback;
import com.cyroza.engine.AVLUpdateCheckCallBack;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 升级对话框
 */

public class UpdateDialog implements AVLUpdateCallback, AVLUpdateCheckCallBack {
    private final Context context;
    /**
     * Bound to the main looper; all view changes made from engine callbacks go through it.
     */
    private final Handler mainHandler;
    /**
     * Holds the countdown subscription; cleared when the dialog is closed by a button or by
     * cancel.
     */
    private final CompositeDisposable subscriptions;
    private CommonDialog dialog;
    /**
     * Null until updateCheckEnd runs; the success toast in updateEnd reads its database version.
     */
    private AVLCheckUpdate checkResult;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView engineNeedUpdate;
    private TextView engineInfo;
    private ImageView databaseNeedUpdate;
    private TextView databaseInfo;
    private ProgressBar progressBar;
    private LinearLayout checkStartLayout;
    private View divider;
    /**
     * These labels are read in bindViews and compared with the positive button's text to choose
     * the click action.
     */
    private String updateOkLabel;
    private String okLabel;
    private String engineLabel;
    private String databaseLabel;
    private String updateLabel;
    private String needUpdateFormat;
    private String versionInfoFormat;
    private String updatingLabel;
    /**
     * Set by cancel; stops the countdown from closing the dialog.
     */
    private boolean cancelled;
    /**
     * True from updateStart until updateEnd, or until the negative button stops the update.
     */
    private boolean updating;
    /**
     * Version texts shown once the update ends and saved on success.
     */
    private String engineVersionText;
    private String virusLibVersionText;

    /**
     * Views are not built here; show must run before any engine callback touches them.
     */
    public UpdateDialog(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        subscriptions = new CompositeDisposable();

        this.context = context;
    }

    private void buildDialog(Context ctx) {
        // The dialog must be showing before bindViews, because the views are looked up inside it.
        dialog = new CommonDialog.Builder(ctx).setLayout(R.layout.update_dialog).setCancelable(false).show();
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        updateLabel = context.getString(R.string.update);
        okLabel = context.getString(R.string.ok);
        engineLabel = context.getString(R.string.engine);
        databaseLabel = context.getString(R.string.database);
        updateOkLabel = context.getString(R.string.update_ok);
        updatingLabel = context.getResources().getString(R.string.background_updating);
        needUpdateFormat = context.getString(R.string.xxx_need_update_version_info);
        versionInfoFormat = context.getString(R.string.xxx_version_info);
        checkStartLayout = (LinearLayout) dialog.findViewById(R.id.check_start);
        engineInfo = (TextView) dialog.findViewById(R.id.engine_info);
        engineNeedUpdate = (ImageView) dialog.findViewById(R.id.engine_need_update);
        databaseInfo = (TextView) dialog.findViewById(R.id.database_info);
        databaseNeedUpdate = (ImageView) dialog.findViewById(R.id.database_need_update);
        progressBar = (ProgressBar) dialog.findViewById(R.id.update_progressbar);

        positiveButton = (Button) dialog.findViewById(R.id.positive);
        divider = dialog.findViewById(R.id.hline);
        negativeButton = (Button) dialog.findViewById(R.id.negative);
    }

    private void bindListeners() {
        // The update label makes the button unclickable until a failed start or updateEnd
        // re-enables it. Text containing the update-ok label stops the countdown and closes. The
        // ok label only closes.
        dialog.setOnClickListener(R.id.positive, view -> {
            if (positiveButton.getText().toString().equals(updateLabel)) {
                positiveButton.setClickable(false);
                startUpdate();
            } else if (positiveButton.getText().toString().trim().contains(updateOkLabel)) {
                subscriptions.clear();
                dialog.dismiss();
            } else if (positiveButton.getText().toString().trim().equals(okLabel)) {
                dialog.dismiss();
            }
        });
        // While updating, this stops the engine and hides the progress bar but keeps the dialog
        // open; otherwise it closes the dialog.
        dialog.setOnClickListener(R.id.negative, view -> {
            if (updating) {
                EngineUpdater.stopUpdate();
                progressBar.setVisibility(View.GONE);
                updating = false;
            } else {
                subscriptions.clear();
                dialog.dismiss();
            }
        });

    }

    private void startUpdate() {
        if (!updating) {
            // A result of -3 gets the updatingLabel toast and any other negative result gets the
            // failure toast; both re-enable the button. A result of zero or more leaves the button
            // unclickable until updateEnd.
            int ret = EngineUpdater.update(this);
            if (ret == -3) {
                ToastUtil.show(updatingLabel);
                positiveButton.setClickable(true);
                return;
            }
            if (ret < 0) {
                ToastUtil.show(context.getResources().getString(R.string.update_fail));
                positiveButton.setClickable(true);
            }
        } else {
            ToastUtil.show(updatingLabel);
            positiveButton.setClickable(true);
        }
    }

    private void loadVersions() {
        // A version of "0" from the check falls back to the stored value; for example, an engine
        // version of "0" shows and later saves the stored engine version.
        engineVersionText = "0".equals(checkResult.engineVersion) ? AppPreferences.getInstance().getEngineVersion() : checkResult.engineVersion;
        virusLibVersionText = "0".equals(checkResult.virusLibVersion) ? AppPreferences.getInstance().getSigLibVersion() : checkResult.virusLibVersion;
    }

    private void showNoUpdateStatus() {
        // The format receives the label twice and then the version.
        String engineString = String.format(versionInfoFormat, engineLabel, engineLabel, engineVersionText);
        String dataString = String.format(versionInfoFormat, databaseLabel, databaseLabel, virusLibVersionText);

        engineInfo.setText(engineString);
        databaseInfo.setText(dataString);
        engineNeedUpdate.setVisibility(View.GONE);
        databaseNeedUpdate.setVisibility(View.GONE);

        String str = engineInfo.getText().toString();
        SpannableStringBuilder styled = new SpannableStringBuilder(engineInfo.getText());
        // Colours the text from one character after its first 'e' to the end. If there is no 'e',
        // indexOf gives -1 and the span starts at 0.
        styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_no_need_update)), str.indexOf('e') + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        engineInfo.setText(styled);

        str = databaseInfo.getText().toString();
        styled = new SpannableStringBuilder(databaseInfo.getText());
        styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_no_need_update)), str.indexOf('e') + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        databaseInfo.setText(styled);
    }

    /**
     * The dialog is built before the check starts, because the check callbacks write to its views.
     */
    public void show() {
        buildDialog(context);

        EngineUpdater.checkUpdate(this);
    }

    /**
     * Does nothing when the dialog was never built or is already closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The flag stops the countdown's onComplete from closing the dialog or removing the
     * subscription.
     */
    public void cancel() {
        cancelled = true;
        subscriptions.clear();

        dismissDialog();
    }

    @Override
    public void updateCheckEnd(final AVLCheckUpdate result) {
        // The result and version texts are set on the calling thread before the post, so they are
        // ready for updateEnd.
        checkResult = result;

        loadVersions();

        mainHandler.post(() -> {
            checkStartLayout.setVisibility(View.GONE);
            engineInfo.setVisibility(View.VISIBLE);
            databaseInfo.setVisibility(View.VISIBLE);

            // If either part needs an update, the button shows the update label. Otherwise it
            // shows ok and the negative button is hidden, so closing is the only choice.
            if (result.engineUpdate == 1 || result.virusLibUpdate == 1) {
                positiveButton.setText(updateLabel);
                divider.setVisibility(View.VISIBLE);
            } else {
                positiveButton.setText(okLabel);
                divider.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
            }
            positiveButton.setVisibility(View.VISIBLE);

            String str;
            SpannableStringBuilder styled;

            if (result.engineUpdate == 1) {
                // The size in bytes is turned into readable text by Formatter.formatFileSize.
                String engineString = String.format(needUpdateFormat, engineLabel, engineLabel, result.engineVersion, android.text.format.Formatter.formatFileSize(context, result.engineSize));
                engineInfo.setText(engineString);
                engineNeedUpdate.setVisibility(View.VISIBLE);

                str = engineInfo.getText().toString();
                styled = new SpannableStringBuilder(engineInfo.getText());
                // The engine line's colour starts two characters after its first 'e'; the database
                // lines below start one character after.
                styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_need_update)), str.indexOf('e') + 2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                engineInfo.setText(styled);
            } else {
                // With no engine update, the stored engine version is shown rather than the one
                // from the check.
                String engineString = String.format(versionInfoFormat, engineLabel, engineLabel, AppPreferences.getInstance().getEngineVersion());
                engineInfo.setText(engineString);

                str = engineInfo.getText().toString();
                styled = new SpannableStringBuilder(engineInfo.getText());
                styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_no_need_update)), str.indexOf('e') + 2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                engineInfo.setText(styled);
            }
            if (result.virusLibUpdate == 1) {
                String dataString = String.format(needUpdateFormat, databaseLabel, databaseLabel, result.virusLibVersion, android.text.format.Formatter.formatFileSize(context, result.virusLibSize));
                databaseInfo.setText(dataString);
                databaseNeedUpdate.setVisibility(View.VISIBLE);

                str = databaseInfo.getText().toString();
                styled = new SpannableStringBuilder(databaseInfo.getText());
                styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_need_update)), str.indexOf('e') + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                databaseInfo.setText(styled);
            } else {
                String dataString = String.format(versionInfoFormat, databaseLabel, databaseLabel, AppPreferences.getInstance().getSigLibVersion());
                databaseInfo.setText(dataString);

                str = databaseInfo.getText().toString();
                styled = new SpannableStringBuilder(databaseInfo.getText());
                styled.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_no_need_update)), str.indexOf('e') + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                databaseInfo.setText(styled);
            }
        });
    }

    @Override
    public void updateCheckStart() {
        mainHandler.post(() -> checkStartLayout.setVisibility(View.VISIBLE));

        AppLog.log("updateCheckStart");
    }

    @Override
    public void updateEnd(final int ret) {
        // Cleared on the calling thread, so from here on the negative button closes the dialog.
        updating = false;

        mainHandler.post(() -> {
            // A negative result is a failure. A result of 0 shows the current versions with the ok
            // label. A positive result counts as success, and the toast formats it as a size in
            // bytes.
            if (ret < 0) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(context.getResources().getString(R.string.update_fail));
            } else if (ret == 0) {
                showNoUpdateStatus();

                progressBar.setVisibility(View.GONE);
                positiveButton.setText(okLabel);
                ToastUtil.show(context.getResources().getString(R.string.update_not));
            } else {
                // Saves the texts made by loadVersions and sends the same finish broadcast that
                // AutoUpdateCallback sends.
                AppPreferences.getInstance().setEngineVersion(engineVersionText);
                AppPreferences.getInstance().setSigLibVersion(virusLibVersionText);

                context.sendBroadcast(new Intent("com.jaldano.avl.AVL_UPDATE_FINISH"));

                showNoUpdateStatus();
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(context.getResources().getString(R.string.update_success) + checkResult.virusLibVersion + context.getResources().getString(R.string.update_data_use) + android.text.format.Formatter.formatFileSize(context, ret));
                // intervalRange(0, 5, 0, 1, SECONDS) emits 0 to 4, the first at once and then one
                // each second. The label gets 5 - it - 1, so it shows 4, 3, 2, 1 and 0 before
                // onComplete.
                subscriptions.add(ObservableUtils.subscribeTo(Observable.intervalRange(0, 5, 0, 1, TimeUnit.SECONDS), new SimpleSubscriber<Long>() {
                    @Override
                    public void onNext(Long it) {
                        positiveButton.setText(String.format(Locale.getDefault(), context.getString(R.string.update_ok_xxx), 5 - it - 1));
                    }

                    @Override
                    public void onComplete() {
                        // Skipped after cancel, which has already closed the dialog and cleared
                        // the subscriptions.
                        if (!cancelled) {
                            dismissDialog();
                            subscriptions.remove(this);
                        }
                    }
                }));
            }
            // Re-enables the button in every case, undoing the disable set by the update click.
            positiveButton.setClickable(true);
        });
    }

    @Override
    public void updateProgress(final int progress) {
        mainHandler.post(() -> progressBar.setProgress(progress));
    }

    @Override
    public void updateStart() {
        // Set on the calling thread, so startUpdate and the negative button see it without waiting
        // for the post.
        updating = true;

        mainHandler.post(() -> progressBar.setVisibility(View.VISIBLE));
    }
}
