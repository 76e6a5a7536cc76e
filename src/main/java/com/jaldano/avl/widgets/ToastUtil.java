/*
 * Shows short toasts through the App instance, creating at most one new Toast per second. A call
 * within a second of the last new toast rewrites that toast's text and duration instead of
 * queueing another.
 */
package com.jaldano.avl.widgets;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.jaldano.avl.App;

@SuppressLint("ShowToast")
public final class ToastUtil {
    private static Toast toast;
    private static long lastToastTime;
    
    public static void show(int resId) {
        show(App.getInstance().getString(resId));
    }
    
    /** 显示 */
    public static void show(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }
    
    private static synchronized void showToast(String text, int duration) {
        long now = System.currentTimeMillis();
        // Math.abs means a clock moved backwards by more than a second also starts a new toast.
        if (Math.abs(now - lastToastTime) > 1000L) {
            lastToastTime = now;
            if (toast != null) {
                // Cancels the previous toast so only one is on screen.
                toast.cancel();
            }
            toast = Toast.makeText(App.getInstance(), text, duration);
            toast.show();
        } else {
            if (toast == null) {
                toast = Toast.makeText(App.getInstance(), text, duration);
                toast.show();
            } else {
                toast.setText(text);
                toast.setDuration(duration);
            }
        }
    }
}
