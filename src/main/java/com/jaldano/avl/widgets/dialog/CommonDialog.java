/*
 * Wraps a Dialog with a DialogController that reaches the content's views by id. The Builder
 * collects layout, texts, click listeners, placement and cancel settings in
 * DialogController.Params. create() builds the dialog and has Params install the content and
 * window settings through the dialog's controller. getView, setText and setOnClickListener depend
 * on that step, because the controller only gets its ViewHolder there.
 */
package com.jaldano.avl.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jaldano.avl.R;

/**
 * 通用对话框
 */
public class CommonDialog extends Dialog {
    /** 当前dialog的controller，用来设置窗口的宽高等参数 */
    private DialogController controller;
    
    /**
     * @param context 上下文
     * @param themeResId 资源ID
     */
    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        // getWindow() is available right after super, so the controller can keep it for window
        // setup in apply.
        this.controller = new DialogController(this, getWindow());
    }
    
    /** 通过布局中的缓存查找View */
    public <T extends View> T getView(int id) {
        return controller.findViewById(id);
    }
    
    public void setOnClickListener(int id, android.view.View.OnClickListener listener) {
        controller.setOnClickListener(id, listener);
    }
    
    public void setText(int id, CharSequence text) {
        controller.setText(id, text);
    }
    
    /**
     * 通用Dialog.Builder
     */
    public static class Builder {
        private final DialogController.Params params;
        
        public Builder(Context context) {
            this(context, R.style.dialog);
        }
        
        public Builder(Context context, int themeResId) {
            params = new DialogController.Params(context, themeResId);
            // Every new builder starts full width and slides in from the bottom.
            fullWidth();
            setFromBottom(true);
        }
        
        /** 设置宽度占满 */
        public Builder fullWidth() {
            params.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            return this;
        }
        
        public Builder setLayout(int contentView) {
            // Clears any content view so that apply inflates this layout resource.
            params.setContentView(null);
            params.setLayoutResId(contentView);
            return this;
        }
        
        public Builder setOnClickListener(int id, android.view.View.OnClickListener listener) {
            // Listeners are keyed by view id, so a second call for the same id replaces the first.
            params.getListenerResources().put(id, listener);
            return this;
        }
        
        public Builder setText(int id, CharSequence text) {
            params.getTextResources().put(id, text);
            return this;
        }
        
        public Builder setFromBottom(boolean value) {
            // Passing false gives animation 0, which apply skips, and centered placement.
            params.setAnimations(value ? R.style.dialog_from_bottom_anim : 0);
            params.setGravity(value ? Gravity.BOTTOM : Gravity.CENTER);
            return this;
        }
        
        public Builder setCancelable(boolean flag) {
            params.setCancelable(flag);
            return this;
        }
        
        public CommonDialog create() {
            final CommonDialog dialog = new CommonDialog(params.getContext(), params.getThemeResId());
            // apply throws IllegalArgumentException if no layout or view was set.
            params.apply(dialog.controller);
            dialog.setCancelable(params.isCancelable());
            if (params.isCancelable()) {
                // Only cancelable dialogs also close on a tap outside.
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.getOnCancelListener());
            dialog.setOnDismissListener(params.getOnDismissListener());
            if (params.getOnKeyListener() != null) {
                dialog.setOnKeyListener(params.getOnKeyListener());
            }
            return dialog;
        }
        
        public CommonDialog show() {
            // Each call builds and shows a new dialog.
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
