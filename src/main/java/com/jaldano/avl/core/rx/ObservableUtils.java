package com.jaldano.avl.core.rx;

import a.a.c_2;

public final class ObservableUtils {
    public static SimpleSubscriber subscribeTo(c_2 observable, SimpleSubscriber subscriber) {
        return (SimpleSubscriber) observable.b(a.a.h.a_2.b()).a(a.a.a.b.a_2.a()).c(subscriber);
    }
}
