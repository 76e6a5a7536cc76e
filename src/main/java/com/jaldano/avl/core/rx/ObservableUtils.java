/*
 * Subscribes an Observable so its work runs on the RxJava io scheduler and its events reach the
 * subscriber on the Android main thread, then returns that subscriber.
 */
package com.jaldano.avl.core.rx;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class ObservableUtils {
    public static SimpleSubscriber subscribeTo(Observable observable, SimpleSubscriber subscriber) {
        return (SimpleSubscriber) observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber);
    }
}
