/*
 * Drives the scan progress dialog. One layout shows the current item, a progress bar, a
 * percentage, the scanned count and the counts of risky and malicious items, plus one button whose
 * label stands for the next action. init resets every field for scan type 0 (apps) or 1 (files),
 * and update copies a ScanResult in during the scan. onScanFinished and onScanCancelled fill in
 * the final values and choose the button label. getSelectedOption recovers the action by matching
 * the button text against optionLabels, and cancelling while the label is still the cancel option
 * shows a toast.
 */
package com.jaldano.avl.widgets.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldano.avl.R;
import com.jaldano.avl.clean.ScanResult;
import com.jaldano.avl.widgets.ToastUtil;

public class ScanDialog implements DialogInterface.OnCancelListener {
    private final CommonDialog dialog;
    private final int[] optionLabels; // 选项
    private final String appNameFormat; // 扫描应用标签
    private final ProgressBar progressBar;
    /**
     * For any value other than 0 or 1, the text helpers return an empty string.
     */
    private int scanType = 0; // 扫描类型（0为应用，1为文件）
    
    public ScanDialog(Context context) {
        // The order matters: getSelectedOption returns an index into this array, 0 for cancel, 1
        // for finish and 2 for process now.
        optionLabels =
            new int[] {R.string.cancel, R.string.finish, R.string.process_immediately};
        // The Builder defaults apply here: full width, from the bottom, cancelable.
        dialog = new CommonDialog.Builder(context).setLayout(R.layout.dialog_scan).create();
        dialog.setOnCancelListener(this);
        // Dialog.findViewById works at this point because create() already set the content view.
        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        // The format gets the scanned item's name inserted by setScanningApp.
        appNameFormat = context.getString(R.string.scan_app_xxx);
    }
    
    /**
     * @return 风险软件提示信息
     */
    private String getRiskInfoText() {
        String riskInfo = ""; //$NON-NLS-1$
        if (scanType == 0) {
            riskInfo = dialog.getContext().getString(R.string.risk_info);
        } else if (scanType == 1) {
            riskInfo = dialog.getContext().getString(R.string.risk_info_file);
        }
        return riskInfo;
    }
    
    /**
     * @return 可疑病毒提示信息
     */
    private String getMaliciousInfoText() {
        String maliciousInfo = ""; //$NON-NLS-1$
        if (scanType == 0) {
            maliciousInfo = dialog.getContext().getString(R.string.malicious_info);
        } else if (scanType == 1) {
            maliciousInfo = dialog.getContext().getString(R.string.malicious_info_file);
        }
        return maliciousInfo;
    }
    
    /**
     * @return 已扫描数量
     */
    private String getScannedText(int num) {
        String scannedText = ""; //$NON-NLS-1$
        if (scanType == 0) {
            // The format string takes num as its only argument.
            scannedText =
                String.format(dialog.getContext().getString(R.string.apps_scanned_xxx), num);
        } else if (scanType == 1) {
            scannedText =
                String.format(dialog.getContext().getString(R.string.files_scanned_xxx), num);
        }
        return scannedText;
    }
    
    public void init(int scanType) {
        setScanType(scanType);
        setAppName(dialog.getContext().getString(R.string.scan_init));
        // A max of 100 with progress 0 shows an empty bar until update sets the real total.
        setMax(100);
        setProgress(0);
        setScannedCount(0);
        setRate(0);
        setRiskCount(0);
        setMaliciousCount(0);
        setRiskInfo(getRiskInfoText());
        setMaliciousInfo(getMaliciousInfoText());
        // Starting on the cancel label means a back press or an outside tap during the scan counts
        // as option 0 in onCancel.
        setButtonText(dialog.getContext().getString(optionLabels[0]));
    }
    
    public void setOptListener(View.OnClickListener listener) {
        dialog.setOnClickListener(R.id.btn_opt, listener);
    }
    
    public void update(ScanResult result) {
        // Type 0 shows the app name, and any other type shows the file path.
        setScanningApp(scanType == 0 ? result.getAppName() : result.getPath());
        // The max is the total count and the progress is the scanned count, so the bar fills in
        // proportion. The rate text comes separately from getPercent.
        setMax(result.getTotalCount());
        setProgress(result.getScannedCount());
        setScannedCount(result.getScannedCount());
        setRate(result.getPercent());
        setRiskCount(result.getDangerCount());
        setMaliciousCount(result.getWarningCount());
    }
    
    /**
     * @return 风险软件数量
     */
    public int getRiskCount() {
        String riskCount =
            ((TextView) dialog.getView(R.id.risk_count)).getText().toString();
        // Reads the count back from the text that setRiskCount wrote with String.valueOf. Empty
        // text gives 0.
        return TextUtils.isEmpty(riskCount) ? 0 : Integer.valueOf(riskCount);
    }
    
    /**
     * @return 可疑病毒数量
     */
    public int getMaliciousCount() {
        String maliciousCount =
            ((TextView) dialog.getView(R.id.malicious_count)).getText().toString();
        return TextUtils.isEmpty(maliciousCount) ? 0 : Integer.valueOf(maliciousCount);
    }
    
    /**
     * 设置当前进度信息
     */
    public void setAppName(String appName) {
        dialog.setText(R.id.app_name, appName);
    }
    
    /**
     * @return Dialog是否正在显示
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }
    
    /** 手动调用show才会显示 */
    public void show() {
        dialog.show();
    }
    
    /**
     * @param scanType 扫描类型（0为应用，1为文件）
     */
    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /** 扫描完成 */
    public void onScanFinished(ScanResult result) {
        setAppName(dialog.getContext().getString(R.string.scan_finish));
        // With nothing found the button shows finish. Any risk or warning gives process now, which
        // getSelectedOption reports as 2.
        if (result.getWarningCount() <= 0 && result.getDangerCount() <= 0) {
            setButtonText(dialog.getContext().getString(optionLabels[1]));
        } else { // 提示给风险或者可疑病毒
            setButtonText(dialog.getContext().getString(optionLabels[2]));
        }
        setScannedCount(result.getScannedCount());
        setRiskCount(result.getDangerCount());
        setMaliciousCount(result.getWarningCount());
        // The bar and the rate are forced to 100 however much was scanned.
        setMax(100);
        setProgress(100);
        setRate(100);
    }
    
    /**
     * @param appName 正在扫描的App
     */
    public void setScanningApp(String appName) {
        dialog.setText(R.id.app_name, String.format(appNameFormat, appName));
    }

    /** 关闭dialog */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 设置进度条
     * 
     * @param progress 进度
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
    
    /** 扫描被取消 */
    public void onScanCancelled(ScanResult result) {
        setAppName(dialog.getContext().getString(R.string.scan_cancel));
        // Uses the same labels and final values as onScanFinished; only the title text differs.
        if (result.getWarningCount() <= 0 && result.getDangerCount() <= 0) {
            setButtonText(dialog.getContext().getString(optionLabels[1]));
        } else {
            setButtonText(dialog.getContext().getString(optionLabels[2]));
        }
        setScannedCount(result.getScannedCount());
        setRiskCount(result.getDangerCount());
        setMaliciousCount(result.getWarningCount());
        setMax(100);
        setProgress(100);
        setRate(100);
    }
    
    /** 设置风险提示信息 */
    public void setRiskInfo(String riskInfo) {
        dialog.setText(R.id.risk_info, riskInfo);
    }

    /** 设置进度条最大值 */
    public void setMax(int max) {
        progressBar.setMax(max);
    }
    
    /** 设置可疑提示信息 */
    public void setMaliciousInfo(String maliciousInfo) {
        dialog.setText(R.id.malicious_info, maliciousInfo);
    }

    /** 设置已经扫描数量 */
    public void setScannedCount(int scannedCount) {
        dialog.setText(R.id.count_scanned, getScannedText(scannedCount));
    }
    
    /**
     * 更新按钮文本
     */
    public void setButtonText(String buttonText) {
        dialog.setText(R.id.btn_opt, buttonText);
    }
    
    /** 按钮当前文本对应的选项 */
    public int getSelectedOption() {
        Button btn = dialog.getView(R.id.btn_opt);
        String text = btn.getText().toString();
        for (int i = 0; i < optionLabels.length; i++) {
            // Compares against the label strings as the current resources give them. Text matching
            // none of the three gives -1.
            if (text.equals(dialog.getContext().getString(optionLabels[i]))) {
                return i;
            }
        }
        return -1; // 没有选项
    }

    /**
     * 设置扫描率
     * 
     * @param rate 扫描率
     */
    public void setRate(int rate) {
        // Appends a percent sign, so 42 shows as 42%.
        dialog.setText(R.id.rate, rate + "%"); //$NON-NLS-1$
    }
    
    /** 设置风险数量 */
    public void setRiskCount(int riskCount) {
        dialog.setText(R.id.risk_count, String.valueOf(riskCount));
    }
    
    /** 设置可疑病毒数量 */
    public void setMaliciousCount(int maliciousCount) {
        dialog.setText(R.id.malicious_count, String.valueOf(maliciousCount));
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only while the button still shows the cancel label does this show the
        // scan_turn_to_backend toast.
        if (getSelectedOption() == 0) {
            ToastUtil.show(R.string.scan_turn_to_backend);
        }
    }
}
