package com.jaldano.avl.core.rx;

/**
 * Observer that ignores every event; subclasses override what they need.
 */
public class SimpleSubscriber<T> extends io.reactivex.observers.DisposableObserver<T> {
    @Override
    public void onNext(T t) {
    }

    /**
     * Errors are dropped silently unless a subclass overrides this.
     */
    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
