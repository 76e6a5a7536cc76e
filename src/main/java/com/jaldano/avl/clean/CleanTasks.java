/*
 * Builds RxJava observables for cleaning work and passes each one, with the caller's subscriber,
 * to ObservableUtils.subscribeTo, returning what that call returns. scheduleClean loads every APK
 * record, picks the ones to clean and emits one CleanResult. deleteFileAsync removes a file and
 * its database entry, then emits whether that worked. Both check for disposal after their slow
 * steps, so a disposed subscriber receives nothing more.
 */
package com.jaldano.avl.clean;

import android.support.v4.util.LongSparseArray;

import com.jaldano.avl.App;
import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.ApkRecord;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.List;

/**
 * 清除任务
 */
public final class CleanTasks {
    /**
     * 加载记录列表并与需要查杀的列表比较
     *
     * @param source           需要查杀的列表
     * @param onlyAckInstalled 为 true 时也包含状态为 1 的记录
     */
    public static SimpleSubscriber scheduleClean(final LongSparseArray<ApkRecord> source,
            final boolean onlyAckInstalled, SimpleSubscriber<CleanResult> listener) {
        // This work runs when the observable is subscribed, not when scheduleClean is called.
        ObservableOnSubscribe<CleanResult> command = new ObservableOnSubscribe<CleanResult>() {
            @Override
            public void subscribe(ObservableEmitter<CleanResult> subscriber) {
                CleanResult result = new CleanResult();
                List<ApkRecord> appList = App.getDao().getAppInfos();
                result.setApps(appList);
                if (subscriber.isDisposed()) {
                    return;
                }
                // Filtering works on a clone, so the caller's array is left untouched. A null
                // source simply matches no record.
                LongSparseArray<ApkRecord> temp = source == null ? null : source.clone();
                result.setPending(filterUpdatable(temp, appList, onlyAckInstalled));
                if (subscriber.isDisposed()) {
                    return;
                }
                subscriber.onNext(result);
                if (subscriber.isDisposed()) {
                    return;
                }
                subscriber.onComplete();
            }
        };
        Observable<CleanResult> observable = Observable.create(command);
        return ObservableUtils.subscribeTo(observable, listener);
    }

    /**
     * 删除文件
     */
    public static SimpleSubscriber deleteFileAsync(final File file, SimpleSubscriber<Boolean> listener) {
        Observable<Boolean> deleteObservable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> subscriber) {
                boolean ret = false;
                if (file != null) {
                    // A file that does not exist counts as deleted, so its database entry is still
                    // removed. A null file gives false.
                    ret = !file.exists() || file.delete();
                }
                if (ret) {
                    // The record is removed only when the file is gone, so a delete that fails
                    // leaves the record in place.
                    ScanDbHelper.removeApp(file.getPath());
                }
                if (subscriber.isDisposed()) {
                    return;
                }
                subscriber.onNext(ret);
                subscriber.onComplete();
            }
        });
        return ObservableUtils.subscribeTo(deleteObservable, listener);
    }

    /**
     * 过滤出需要处理的列表
     *
     * @param dels 需要查杀列表
     * @param apps 所有记录列表
     * @param onlyAck 为 true 时也包含状态为 1 的记录
     */
    private static LongSparseArray<ApkRecord> filterUpdatable(final LongSparseArray<ApkRecord> dels,
            final List<ApkRecord> apps, final boolean onlyAck) {
        // Keyed by record id. A null or empty app list gives an empty array, never null.
        LongSparseArray<ApkRecord> ret = new LongSparseArray<ApkRecord>();

        if (apps == null || apps.isEmpty()) {
            return ret;
        }

        for (ApkRecord current : apps) {
            // A record matches when the requested list has an entry with the same id and an equal,
            // non-null path; for example, id 7 with /a.apk in both lists. The same id with a
            // different path falls through to the status check.
            final ApkRecord cached = (dels == null ? null : dels.get(current.getId()));
            if (cached != null && cached.getPath() != null && cached.getPath().equals(current.getPath())) {
                // 如果有删除的对象，且路径一样则认为是同一个程序
                ret.put(current.getId(), current);
                continue;
            }
            // When onlyAck is true, status 1 records are added whether or not they were requested.
            if (onlyAck && current.getStatus() == 1) {
                ret.put(current.getId(), current);
            }
        }
        return ret;
    }
}
