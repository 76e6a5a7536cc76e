/*
 * Lazily created singleton that forwards endCall to a fixed DefaultServiceInitializer and passes
 * its checked exceptions straight to the caller.
 */
package com.jaldano.avl.util.service;

import android.content.Context;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;

/**
 * Service manager
 */
public final class ServiceManager {
    private static ServiceManager instance;
    /**
     * The implementation is chosen once, at construction, and is never replaced.
     */
    private final ServiceInitializer service = new DefaultServiceInitializer();

    private ServiceManager() {
    }

    /**
     * 单例类
     *
     * @return ServiceManager 实例
     */
    public static synchronized ServiceManager getInstance() {
        // Synchronized so two threads cannot each create an instance on first use.
        if (instance == null) {
            instance = new ServiceManager();
        }

        return instance;
    }

    public void endCall(Context context) throws RemoteException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        service.endCall(context);
    }
}
