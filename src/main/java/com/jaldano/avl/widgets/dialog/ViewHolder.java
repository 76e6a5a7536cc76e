/*
 * Finds views in one root view by id and caches them in a SparseArray of weak references. It then
 * sets click listeners or text on those views and quietly skips ids it cannot find. The root comes
 * either from inflating a layout with no parent or from setView.
 */
package com.jaldano.avl.widgets.dialog;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * View级别的controller
 */
public class ViewHolder {
    private View view;
    private SparseArray<WeakReference<View>> views = new SparseArray<WeakReference<View>>();
    
    public ViewHolder() {
    
    }
    
    public ViewHolder(Context context, int layoutResId) {
        this();
        // Inflating with a null parent means the top element's layout params are not applied from
        // any parent.
        view = LayoutInflater.from(context).inflate(layoutResId, null);
    }
    
    public View getView() {
        return view;
    }
    
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // 缓存ID，SparseArray针对的Map的优化，通过key为int型降低空间复制
        WeakReference<View> wf = views.get(id);
        // A cleared weak reference counts as a miss and triggers a fresh lookup.
        View v = wf != null ? wf.get() : null;
        if (v == null) {
            // 缓存没有就从view中查找
            v = view.findViewById(id);
            if (v != null) {
                // 找到的View放入缓存
                views.put(id, new WeakReference<View>(v));
            }
        }
        return (T) v;
    }
    
    public void setOnClickListener(int id, android.view.View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }
    
    public void setText(int id, CharSequence text) {
        // The cast to TextView happens on assignment, so an id that belongs to another view type
        // throws ClassCastException.
        TextView tv = findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }
    
    public void setView(View view) {
        this.view = view;
    }
    
}
