/*
 * Works through a private copy of a queue of APK records, one item at a time. An item whose
 * package is installed from the same path gets the system uninstall screen; any other item has its
 * file deleted in the background. Each step ends by calling processNext again: the delete
 * subscriber does this when its result arrives, and onActivityResult does it when the uninstall
 * screen returns, so the host activity must forward its results here. The listener hears of each
 * delete, each uninstall and the empty queue. cancel sets a flag that stops all further steps and
 * callbacks.
 */
package com.jaldano.avl.clean;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.ApkRecord;
import com.jaldano.avl.util.PackageHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

/**
 * 清除管理器
 */
public class CleanManager {
    /**
     * Callbacks sent while the queue is worked through; none are sent after cancel.
     */
    public interface CleanListener {
        void onQueueEmpty();

        void onDeleted(ApkRecord entity, boolean success);

        void onUninstalled(ApkRecord entity, boolean stillInstalled);
    }

    private final Activity activity;
    /**
     * Items are removed as they are taken, so the size of this array is the number of items left.
     */
    private final LongSparseArray<ApkRecord> queue;
    /**
     * Holds the pending delete subscriptions so that cancel can dispose of them.
     */
    private final CompositeDisposable tasks;
    private CleanListener listener;
    /**
     * The item being handled now; onActivityResult reports the uninstall outcome for this record.
     */
    private ApkRecord current;
    /**
     * Set by cancel and checked before every step and every callback.
     */
    private boolean finished;

    public CleanManager(Activity activity, LongSparseArray<ApkRecord> queue) {
        if (activity == null || queue == null) {
            throw new IllegalArgumentException("scan result clean");
        }
        this.activity = activity;
        // Cloning keeps the removals made here from changing the caller's array.
        this.queue = queue.clone();
        tasks = new CompositeDisposable();
    }

    private void deleteApk(final ApkRecord entity) {
        // When a result arrives, the subscriber reports it, takes the next item and removes itself
        // from the task set; once cancelled it does none of this.
        SimpleSubscriber apkSubscriber = new SimpleSubscriber<Boolean>() {

            private void onResult(boolean result) {
                if (hasListener()) {
                    listener.onDeleted(entity, result);
                }
                processNext();
                tasks.remove(this);
            }

            @Override
            public void onError(Throwable throwable) {
                if (!finished) {
                    // A delete that fails with an error counts as not deleted, so the queue still
                    // moves on.
                    onResult(false);
                }
            }

            @Override
            public void onNext(Boolean deleted) {
                if (!finished) {
                    onResult(deleted);
                }
            }
        };
        tasks.add(CleanTasks.deleteFileAsync(new File(entity.getPath()), apkSubscriber));
    }

    private void uninstallPackage(String packageName) {
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        // Request code 100 is the value onActivityResult checks to know that the uninstall screen
        // has returned.
        activity.startActivityForResult(uninstallIntent, 100);
    }

    /**
     * Compares only the installed app path with the APK path. It returns true just when the
     * package is installed and the two paths are equal.
     */
    private boolean isSameSignature(String packageName, String apkPath) {
        if (PackageHelper.isPackageInstalled(activity, packageName)) {
            String sysAppPath = PackageHelper.getAppPath(activity, packageName);
            if (!TextUtils.isEmpty(sysAppPath) && sysAppPath.equals(apkPath)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasListener() {
        return listener != null && !finished;
    }

    private void processNext() {
        if (finished) {
            return;
        }
        // 检查队列的对象
        if (queue.size() <= 0) {
            if (hasListener()) {
                listener.onQueueEmpty();
            }
        } else {
            // Index 0 holds the lowest id, because LongSparseArray keeps its keys sorted.
            current = queue.valueAt(0);
            // 先移出队列，避免递归时再次取到同一个对象
            queue.remove(current.getId());
            String packageName = current.getPackageName();
            if (TextUtils.isEmpty(packageName)) {
                // 非应用程序
                if (TextUtils.isEmpty(current.getPath())) {
                    if (hasListener()) {
                        listener.onDeleted(current, false);
                    }
                    // With no package name and no path there is nothing to act on, so the item is
                    // reported as a failed delete. Each such item in a row adds one level of
                    // recursion.
                    processNext();
                } else {
                    deleteApk(current);
                }
            } else if (isSameSignature(packageName, current.getPath())) {
                // 已安装，卸载
                uninstallPackage(packageName);
            } else {
                // 否则，删除文件
                deleteApk(current);
            }
        }
    }

    /**
     * Call this after setListener; callbacks sent before a listener is set are lost.
     */
    public void start() {
        processNext();
    }

    /**
     * Other request codes are ignored. Backing out of the uninstall screen is reported as
     * stillInstalled true, because the package is still present, and the queue still moves on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (finished) {
            return;
        }
        //noinspection StatementWithEmptyBody
        if (requestCode != 100) {
        } else {
            if (hasListener()) {
                listener.onUninstalled(current, PackageHelper.isPackageInstalled(activity, current.getPackageName()));
            }
            processNext();
        }
    }

    public void setListener(CleanListener l) {
        listener = l;
    }

    /**
     * After cancel the manager cannot be started again, because processNext returns at once.
     */
    public void cancel() {
        finished = true;
        tasks.clear();
    }
}
