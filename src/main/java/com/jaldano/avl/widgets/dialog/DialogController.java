/*
 * Holds a dialog, its window and the ViewHolder for its content, and forwards view lookups, text
 * and click-listener calls to that holder. Params is the builder-side store. It keeps a layout id
 * or a view, per-id texts and listeners, and window settings. apply() turns all of these into
 * content, view bindings and window attributes in one pass. findViewById, setText and
 * setOnClickListener need setHolder to have run first, and apply is what calls it.
 */
package com.jaldano.avl.widgets.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog通用控制器<br />
 * Dialog controller.
 */
public class DialogController {
    private final CommonDialog dialog;
    private final Window window;
    private ViewHolder holder;
    
    public DialogController(CommonDialog dialog, Window window) {
        this.dialog = dialog;
        this.window = window;
    }
    
    public <T extends View> T findViewById(int id) {
        // Requires setHolder to have run, because holder is null before that.
        return holder.findViewById(id);
    }
    
    public CommonDialog getDialog() {
        return dialog;
    }
    
    public void setOnClickListener(int id, android.view.View.OnClickListener listener) {
        holder.setOnClickListener(id, listener);
    }
    
    public void setText(int id, CharSequence text) {
        holder.setText(id, text);
    }
    
    public void setHolder(ViewHolder holder) {
        this.holder = holder;
    }
    
    public Window getWindow() {
        return window;
    }
    
    /**
     * Dialog通用配置，不同于{@link CommonDialog}，这个用来配置参数
     */
    public static class Params {
        private final Context context;
        
        /** 布局 */
        private int layoutResId;
        /** 布局View */
        private View contentView;
        /**
         * Filled by apply from either the layout id or contentView.
         */
        private ViewHolder holder;
        private int themeResId;
        private DialogInterface.OnCancelListener onCancelListener;
        
        /**
         * SparseArray keeps one entry per view id, and keyAt walks the ids in ascending order.
         */
        private final SparseArray<CharSequence> textResources = new SparseArray<CharSequence>(); // 文本
        private final SparseArray<View.OnClickListener> listenerResources =
            new SparseArray<View.OnClickListener>(); // 事件监听
        /**
         * The defaults are wrap-content, centered, no animation and cancelable.
         * CommonDialog.Builder overrides width, gravity and animation.
         */
        private int width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
        private int gravity = Gravity.CENTER; // 位置
        private int height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        private int animationRes; // 动画
        private DialogInterface.OnDismissListener onDismissListener;
        private boolean cancelable = true;
        private DialogInterface.OnKeyListener onKeyListener;
        
        public Context getContext() {
            return context;
        }
        
        public Params(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }
        
        public void setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
        }
        
        public void setContentView(View contentView) {
            this.contentView = contentView;
        }
        
        public void apply(DialogController controller) {
            if (layoutResId != 0) {
                // 根据布局文件创建ViewHolder
                holder = new ViewHolder(context, layoutResId);
            }
            // When both a layout id and a content view are set, this check runs second, so the
            // content view's holder replaces the inflated one.
            if (contentView != null) {
                holder = new ViewHolder();
                holder.setView(contentView);
            }
            if (holder == null) {
                throw new IllegalArgumentException("请设置布局setContentView"); //$NON-NLS-1$
            }
            // 设置布局
            controller.getDialog().setContentView(holder.getView());
            // 设置ViewHolder
            controller.setHolder(holder);
            
            // 设置Text
            int textResCount = textResources.size();
            // Texts and listeners are applied only after the holder exists. The holder's lookups
            // skip any id that is not in the layout.
            for (int i = 0; i < textResCount; i++) {
                holder.setText(textResources.keyAt(i), textResources.valueAt(i));
            }
            
            // 设置事件
            int listenerResCount = listenerResources.size();
            for (int i = 0; i < listenerResCount; i++) {
                holder.setOnClickListener(listenerResources.keyAt(i),
                    listenerResources.valueAt(i));
            }
            
            // 设置窗口
            Window window = controller.getWindow();
            // 设置位置
            window.setGravity(gravity);
            // 设置动画
            if (animationRes != 0) {
                // An animation value of 0 means none was chosen, so the window keeps what its
                // theme gives.
                window.setWindowAnimations(animationRes);
            }
            WindowManager.LayoutParams lp = window.getAttributes();
            // Fixes the dim amount at 0.4 on the 0 to 1 scale.
            lp.dimAmount = 0.4f;
            lp.width = width;
            lp.height = height;
            // Writes the modified attributes back so the new width and height take effect.
            window.setAttributes(lp);
        }
        
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }
        
        public int getThemeResId() {
            return themeResId;
        }
        
        public DialogInterface.OnCancelListener getOnCancelListener() {
            return onCancelListener;
        }
        
        public void setWidth(int width) {
            this.width = width;
        }
        
        public DialogInterface.OnKeyListener getOnKeyListener() {
            return onKeyListener;
        }
        
        public void setAnimations(int res) {
            animationRes = res;
        }
        
        public boolean isCancelable() {
            return cancelable;
        }
        
        public void setGravity(int gravity) {
            this.gravity = gravity;
        }
        
        public DialogInterface.OnDismissListener getOnDismissListener() {
            return onDismissListener;
        }
        
        public SparseArray<CharSequence> getTextResources() {
            return textResources;
        }
        
        public SparseArray<View.OnClickListener> getListenerResources() {
            return listenerResources;
        }
        
    }
}
