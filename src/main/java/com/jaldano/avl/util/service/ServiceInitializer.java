package com.jaldano.avl.util.service;

import android.content.Context;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;

/**
 * Service initializer
 */
public interface ServiceInitializer {
    void initialize(Context context) throws RemoteException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
