/*
 * Loads scan data through the app's DAO inside RxJava observables: the cells of one group, or
 * every scan log. Each observable is passed with the caller's subscriber to
 * ObservableUtils.subscribeTo, and what that call returns is returned.
 */
package com.jaldano.avl.query;

import com.jaldano.avl.App;
import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.GroupEntity;
import com.jaldano.avl.data.dao.gen.InfoEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

/**
 * 查询任务
 */
public final class QueryTasks {
    /**
     * 根据组ID加载列表
     */
    public static SimpleSubscriber loadByGroup(final long groupId, SimpleSubscriber<List<GroupEntity>> listener) {
        // The query runs when the observable is subscribed. It emits the group's rows once and
        // does not call onComplete.
        ObservableOnSubscribe<List<GroupEntity>> command = new ObservableOnSubscribe<List<GroupEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<GroupEntity>> subscriber) {
                List<GroupEntity> groupList = App.getDao().getScanCells(groupId);
                subscriber.onNext(groupList);
            }
        };
        Observable<List<GroupEntity>> observable = Observable.create(command);
        return ObservableUtils.subscribeTo(observable, listener);
    }

    /**
     * 加载所有的扫描过的信息
     */
    public static SimpleSubscriber loadAll(SimpleSubscriber<List<InfoEntity>> listener) {
        // Same pattern as loadByGroup: every scan log is emitted in a single onNext, with no
        // completion signal.
        ObservableOnSubscribe<List<InfoEntity>> command = new ObservableOnSubscribe<List<InfoEntity>>() {
            @Override
            public void subscribe(ObservableEmitter<List<InfoEntity>> subscriber) {
                List<InfoEntity> infoList = App.getDao().getScanLogs();
                subscriber.onNext(infoList);
            }
        };
        Observable<List<InfoEntity>> observable = Observable.create(command);
        return ObservableUtils.subscribeTo(observable, listener);
    }
}
