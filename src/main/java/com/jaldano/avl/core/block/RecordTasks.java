/*
 * Runs RecordStore reads and deletes inside RxJava observables and passes each one, with the
 * caller's subscriber, to ObservableUtils.subscribeTo, returning what that call returns.
 */
package com.jaldano.avl.core.block;

import com.jaldano.avl.core.rx.ObservableUtils;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.data.dao.gen.BlockingNumber;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

/**
 * 记录任务
 */
public final class RecordTasks {
    /**
     * 加载拦截的列表
     */
    public static SimpleSubscriber loadRecords(final SimpleSubscriber<List<BlockingNumber>> listener) {
        // Emits the whole list once and never calls onComplete, so the listener should act in
        // onNext.
        ObservableOnSubscribe<List<BlockingNumber>> command = new ObservableOnSubscribe<List<BlockingNumber>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BlockingNumber>> subscriber) {
                List<BlockingNumber> all = RecordStore.getRecords();
                subscriber.onNext(all);
            }
        };
        Observable<List<BlockingNumber>> observable = Observable.create(command);
        return ObservableUtils.subscribeTo(observable, listener);
    }

    /**
     * 删除一个拦截对象
     */
    public static SimpleSubscriber deleteRecordAsync(final String number, final SimpleSubscriber<Object> listener) {
        // Emits no item, only completion after the delete, so the listener has to react in
        // onComplete. An exception thrown by the delete reaches the subscriber as onError through
        // Observable.create.
        ObservableOnSubscribe<Object> command = new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> subscriber) {
                RecordStore.deleteRecord(number);
                subscriber.onComplete();
            }
        };
        Observable<Object> observable = Observable.create(command);
        return ObservableUtils.subscribeTo(observable, listener);
    }
}
