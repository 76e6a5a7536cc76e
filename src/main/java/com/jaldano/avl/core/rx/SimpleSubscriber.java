package com.jaldano.avl.core.rx;

/**
 * Observer that ignores every event; subclasses override what they need.
 */
public class SimpleSubscriber<T> extends a.a.f.a_2<T> {
    @Override
    public void a_(T t) {
    }

    @Override
    public void a(Throwable e) {
    }

    @Override
    public void a_() {
    }
}
